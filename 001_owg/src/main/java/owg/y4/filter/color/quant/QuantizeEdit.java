/*
 * Reduces the colours of canvas layers to a palette, with optional dithering, and builds the
 * option panel that controls it. apply(layerIndex) picks a palette from currentSettings: either
 * evenly spaced RGB levels or an octree built from the layer's own pixels. It then runs the chosen
 * dither into a fresh buffer, blends that with the original through the selection mask, and writes
 * the pixels back. The editors write into currentSettings and call settingsChanged, which redoes
 * the edit. The callbacks depend on fixed grid rows: row 1 holds the palette editor and row 3 the
 * dither options.
 */
package owg.y4.filter.color.quant;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.nio.ByteBuffer;

import owg.bastardgui.HComponent;
import owg.bastardgui.HEmpty;
import owg.bastardgui.HHBox;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.util.math.Clamp;
import owg.y4.canvas.Canvas;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.CPUMultiLayerEdit;
import owg.y4.undo.MultiLayerEdit;

public class QuantizeEdit extends CPUMultiLayerEdit implements FilterEdit {
	/**
	 * originalSettings is the caller's object and changes only through copyFrom in
	 * settingsChanged, while currentSettings is a private clone that the editors write to.
	 */
	protected Quantization originalSettings;
	protected Quantization currentSettings;

	public QuantizeEdit(Canvas canvas, Quantization filter) {
		super(canvas);

		originalSettings = filter;
		currentSettings = filter.clone(Quantization.class);
	}

	@Override
	public MultiLayerEdit.MultiLayerEditSettings getSettings() {
		return currentSettings;
	}

	@Override
	protected void apply(int layerIndex) {
		byte[] layerData = data[layerIndex];
		Rectangle layerBounds = dataBounds[layerIndex];

		Rectangle modBounds;
		// With selection masking on, only the overlap of layer and selection is processed, and an
		// empty overlap leaves the layer untouched.
		if (getSelectionMasking(layerIndex))
			modBounds = layerBounds.intersection(selectedBounds);
		else
			modBounds = layerBounds;
		if (modBounds.isEmpty())
			return;
		// subRect is modBounds in layer-local coordinates, which the palette builder and dither
		// routines pair with layerBounds.width as the row stride into layerData.
		Rectangle subRect = new Rectangle(
				modBounds.x - layerBounds.x,
				modBounds.y - layerBounds.y,
				modBounds.width,
				modBounds.height);

		// Four bytes per pixel of modBounds, row by row, in the layout setPixels receives.
		byte[] modData = new byte[modBounds.width * modBounds.height * 4];

		Palette palette;
		switch (currentSettings.palette) {
		case EVEN_DISTRIBUTION:
			palette = new RGBPalette(currentSettings.rVals, currentSettings.gVals, currentSettings.bVals);
			break;
		case OPTIMIZED_OCTREE:
			// The octree is built only from the pixels inside subRect, so its colours come from
			// the region being changed.
			palette = new OptimizedOctree(layerData, layerBounds.width, subRect, currentSettings.maxColors,
					7, 0, 0, 0);
			break;
		default:
			throw new RuntimeException("Unsupported palette: " + currentSettings.palette);
		}

		switch (currentSettings.dither) {
		case NONE:
			NearestColor.process(modData, layerData, layerBounds.width, subRect, palette);
			break;
		case FLOYD_STEINBERG:
			FloydSteinberg.process(modData, layerData, layerBounds.width, subRect, palette);
			break;
		case ORDERED:
			OrderedDither.process(modData, layerData, layerBounds.width, subRect, palette, currentSettings.matrix);
			break;
		default:
			throw new RuntimeException("Unsupported dither: " + currentSettings.dither);
		}

		// Blends each quantized RGB channel with the original by selection strength: mask 128,
		// quantized 255 and original 0 give (255*128 + 0*127)/255 = 128. The fourth byte keeps the
		// ditherer's value.
		if (getSelectionMasking(layerIndex)) { // Masking
			for (int y = modBounds.y, modIndex = 0; y < modBounds.y + modBounds.height; y++) {
				// layerIdx points at the row's first modified pixel in layerData, and selIdx at
				// the same pixel in the one-byte-per-pixel selection mask.
				int layerIdx = ((y - layerBounds.y) * layerBounds.width + (modBounds.x - layerBounds.x)) * 4;
				int selIdx = (y - selectedBounds.y) * selectedBounds.width + (modBounds.x - selectedBounds.x);
				for (int x = 0; x < modBounds.width; x++) { // Selection Mask
					int mask = selectionData[selIdx] & 0xFF;
					modData[modIndex] = (byte) (((modData[modIndex] & 0xFF) * mask +
							(layerData[layerIdx] & 0xFF) * (255 - mask)) / 255);
					modData[modIndex + 1] = (byte) (((modData[modIndex + 1] & 0xFF) * mask +
							(layerData[layerIdx + 1] & 0xFF) * (255 - mask)) / 255);
					modData[modIndex + 2] = (byte) (((modData[modIndex + 2] & 0xFF) * mask +
							(layerData[layerIdx + 2] & 0xFF) * (255 - mask)) / 255);
					modIndex += 4;
					layerIdx += 4;
					selIdx++;
				}
			}
		}

		canvas.layers.get(layerIndex).setPixels(modBounds, ByteBuffer.wrap(modData));
	}

	@Override
	public String getName() {
		return "Quantise Colours";
	}

	public HComponent paletteEditor(BastardGUI gui) {
		HHBox box = new HHBox(gui.root);
		box.spacing = 0;
		box.setInsets(0);
		switch (currentSettings.palette) {
		case EVEN_DISTRIBUTION:
			box.add(new HText(gui.root, "RGBs "), 0.0);
			box.add(new HNumberEditor(gui, 6.0, 1.0, "###") {
				@Override
				protected boolean hasDragHandle() {
					return false;
				}

				@Override
				public String getDescription() {
					return "The number of possible values for the red component";
				}

				@Override
				public void setValue(double value) {
					// Clamped to 2..256 levels; RGBPalette turns this into a step count by
					// subtracting one.
					currentSettings.rVals = Clamp.clampC((int) value, 2, 256);
				}

				@Override
				public double getValue() {
					return currentSettings.rVals;
				}

				@Override
				protected void editDone() {
					settingsChanged();
				}
			}, 1.0);
			box.add(new HNumberEditor(gui, 6.0, 1.0, "###") {
				@Override
				protected boolean hasDragHandle() {
					return false;
				}

				@Override
				public String getDescription() {
					return "The number of possible values for the green component";
				}

				@Override
				public void setValue(double value) {
					currentSettings.gVals = Clamp.clampC((int) value, 2, 256);
				}

				@Override
				public double getValue() {
					return currentSettings.gVals;
				}

				@Override
				protected void editDone() {
					settingsChanged();
				}
			}, 1.0);
			box.add(new HNumberEditor(gui, 6.0, 1.0, "###") {
				@Override
				protected boolean hasDragHandle() {
					return false;
				}

				@Override
				public String getDescription() {
					return "The number of possible values for the blue component";
				}

				@Override
				public void setValue(double value) {
					currentSettings.bVals = Clamp.clampC((int) value, 2, 256);
				}

				@Override
				public double getValue() {
					return currentSettings.bVals;
				}

				@Override
				protected void editDone() {
					settingsChanged();
				}
			}, 1.0);
			break;
		case OPTIMIZED_OCTREE:
			box.add(new HText(gui.root, "Max Colours "), 0.0);
			box.add(new HNumberEditor(gui, 256.0, 1.0, "#####") {
				@Override
				public void setValue(double value) {
					// Clamped to between 1 and 65536 colours.
					currentSettings.maxColors = Clamp.clampC((int) value, 1, 256 * 256);
				}

				@Override
				public double getValue() {
					return currentSettings.maxColors;
				}

				@Override
				protected void editDone() {
					settingsChanged();
				}
			}, 1.0);
			break;
		default:
			throw new RuntimeException("Unsupported palette: " + currentSettings.palette);
		}
		return box;
	}

	/**
	 * Disposes everything in row y before refilling it, so repeated calls replace the row instead
	 * of stacking. Non-ordered dithers get an empty spacer of the same height to keep the row size
	 * stable.
	 */
	public void ditherEditor(BastardGUI gui, HSizedGrid grid, int y) {
		for (int x = 0; x < grid.grid[y].length; x++)
			if (grid.grid[y][x] != null)
				grid.grid[y][x].dispose();

		Dimension dim = new Dimension(1, gui.skin().scale(24));
		switch (currentSettings.dither) {
		case ORDERED: {
			grid.add(new HText(gui.root, "Matrix ") {
				{
					setPreferredSize(dim);
				}
			}, 0, y);
			grid.add(new HEnumButton<Quantization.BayerMatrix>(gui, Quantization.PaletteType.EVEN_DISTRIBUTION.name) {
				@Override
				protected void setValue(Quantization.BayerMatrix value) {
					currentSettings.matrix = value;
					settingsChanged();
				}

				@Override
				protected Quantization.BayerMatrix getValue() {
					return currentSettings.matrix;
				}
			}, 1, y);
			break;
		}
		default:
			grid.add(new HEmpty(gui.root, dim), 0, y);
			break;
		}
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		HRoot root = gui.root;
		HSizedGrid grid = new HSizedGrid(root, 2, 7);
		grid.xWeights[1] = 1.0;
		int y = 0;

		grid.add(new HText(root, "Palette"), 0, y);
		grid.add(new HEnumButton<Quantization.PaletteType>(gui, Quantization.PaletteType.EVEN_DISTRIBUTION.name) {
			@Override
			protected void setValue(Quantization.PaletteType value) {
				currentSettings.palette = value;
				// Row 1 holds the palette editor added at y == 1, and it is rebuilt because its
				// fields depend on the palette type.
				grid.grid[1][0].destroy();
				grid.add(paletteEditor(gui), 0, 1, 2, 1);
				settingsChanged();
			}

			@Override
			protected Quantization.PaletteType getValue() {
				return currentSettings.palette;
			}
		}, 1, y);
		y++;

		grid.add(paletteEditor(gui), 0, y, 2, 1);
		y++;

		grid.add(new HText(root, "Dither"), 0, y);
		grid.add(new HEnumButton<Quantization.DitherType>(gui, Quantization.DitherType.FLOYD_STEINBERG.name) {
			@Override
			protected void setValue(Quantization.DitherType value) {
				currentSettings.dither = value;
				// Row 3 is the dither options row that ditherEditor fills below once y reaches 3.
				ditherEditor(gui, grid, 3);
				settingsChanged();
			}

			@Override
			protected Quantization.DitherType getValue() {
				return currentSettings.dither;
			}
		}, 1, y);
		y++;
		ditherEditor(gui, grid, y);
		y++;

		grid.add(createApplyToGrid(gui, () -> {
			settingsChanged();
		}), 0, y, 2, 1);
		y++;

		return grid;
	}

	@Override
	public void settingsChanged() {
		// Pushes the edits into the caller's Quantization, then restore() and apply() redo the
		// edit with the new settings.
		originalSettings.copyFrom(currentSettings);
		restore();
		apply();
	}
}
