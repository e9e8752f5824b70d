/*
 * Scales the canvas, a selection or chosen layers, working on a clone of the caller's Scale
 * settings. The GUI controls built by createEditOptions write into currentSettings.
 * settingsChanged then copies those settings back into originalSettings and runs commit, which
 * resizes and re-renders layers, the floating selection and the canvas. sizeOrScale holds pixel
 * sizes when scale is false and factors when it is true. getSize and getScale convert between the
 * two against getOldSize, and applyAspectRatio rebuilds the non-dominant axis from the dominant
 * one.
 */
package owg.y4.filter.transform;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import owg.bastardgui.HCheckButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.bastardgui.HVBox;
import owg.gl.texture.Tex;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberField;
import owg.y4.undo.MultiLayerEdit;

public class ScaleEdit extends TransformEditBase
{
	/**
	 * Upper bound for every computed pixel dimension, read once from the canvas's maximum texture
	 * size.
	 */
	protected final int maxSize;
	protected Scale originalSettings;
	/**
	 * Working copy mutated by the GUI; its dominantX flag records which axis the user last edited,
	 * which applyAspectRatio preserves.
	 */
	protected Scale currentSettings;

	/**
	 * @param canvas canvas
	 * @param originalSettings the original settings. Updated from the current settings whenever they change.
	 */
	public ScaleEdit ( Canvas canvas, Scale originalSettings )
	{
		super( canvas );
		this.originalSettings = originalSettings;
		// Edits go into the clone so originalSettings only changes when settingsChanged copies
		// them back.
		currentSettings = originalSettings.clone( Scale.class );
		maxSize = canvas.man.maxTextureSize;

		// Enforces the ratio immediately so the first values shown and committed already obey the
		// flag.
		if ( originalSettings.keepAspectRatio )
			applyAspectRatio();
	}

	@Override
	public String getName()
	{
		return "Scale";
	}

	@Override
	public void settingsChanged()
	{
		// Copying before commit keeps originalSettings equal to whatever was last applied.
		originalSettings.copyFrom( currentSettings );
		commit();
	}

	@Override
	protected MultiLayerEdit.Target getTarget()
	{
		return currentSettings.target;
	}

	@Override
	protected void setTarget( MultiLayerEdit.Target t )
	{
		currentSettings.target = t;
		// The reference size in getOldSize depends on the target, so a ratio-derived pixel size
		// must be recomputed when the target changes.
		if ( currentSettings.keepAspectRatio )
			applyAspectRatio();
	}

	/**
	 * Returns the target pixel size with each axis clamped to 1..maxSize; e.g. old width 200 at
	 * factor 0.5 gives round(100) = 100, while factor 0.001 rounds to 0 and clamps to 1.
	 */
	public Dimension getSize()
	{
		if ( currentSettings.scale )
		{
			Dimension oldSize = getOldSize();

			return new Dimension(
				Clamp.clampC( (int) Math.round( (double) oldSize.width * currentSettings.sizeOrScale.x ), 1, maxSize ),
				Clamp.clampC( (int) Math.round( (double) oldSize.height * currentSettings.sizeOrScale.y ), 1, maxSize ) );
		}
		else
		{
			// Pixel mode truncates any fractional size through the int cast rather than rounding.
			return new Dimension(
				Clamp.clampC( (int) currentSettings.sizeOrScale.x, 1, maxSize ),
				Clamp.clampC( (int) currentSettings.sizeOrScale.y, 1, maxSize ) );
		}
	}

	/**
	 * Reference size for scaling: the selection bounds when only the active layer is targeted,
	 * otherwise the whole canvas.
	 */
	protected Dimension getOldSize()
	{
		if ( currentSettings.target == MultiLayerEdit.Target.ACTIVE_LAYER )
			return oldSelectionBounds.getSize();
		return oldCanvasBounds.getSize();
	}

	public Vec2D getScale()
	{
		if ( currentSettings.scale )
			return currentSettings.sizeOrScale;
		else
		{
			Dimension oldSize = getOldSize();
			// Pixel mode derives factors from the unclamped requested size, e.g. 300 requested
			// over an old width of 200 gives 1.5.
			return new Vec2D( currentSettings.sizeOrScale.x / oldSize.width, currentSettings.sizeOrScale.y / oldSize.height );
		}
	}

	@Override
	public void commit()
	{
		prepareCommit();

		Vec2D scale = getScale();

		Vec2D oldCenter = getOldCenter();
		Dimension newCanvasSize;
		// Only ALL_LAYERS changes the canvas size; the other targets keep the canvas bounds.
		if ( currentSettings.target == MultiLayerEdit.Target.ALL_LAYERS )
			newCanvasSize = getSize();
		else
			newCanvasSize = oldCanvasBounds.getSize();

		Point floatOffset = getBaseFloatOffset();
		Dimension newSelectionSize;
		// A floating selection on an affected active layer gets its own size: getSize directly for
		// ACTIVE_LAYER, otherwise the selected bounds scaled and rounded up, or 1x1 when there are
		// no selected bounds.
		if ( floatOffset != null && appliesTo( canvas.getActiveLayerIndex() ) )
		{
			if ( currentSettings.target == MultiLayerEdit.Target.ACTIVE_LAYER )
				newSelectionSize = getSize();
			else if ( oldSelectedBounds != null )
			{
				newSelectionSize = new Dimension(
					Clamp.clampC( (int) Math.ceil( (double) oldSelectedBounds.width * scale.x ), 1, canvas.man.maxTextureSize ),
					Clamp.clampC( (int) Math.ceil( (double) oldSelectedBounds.height * scale.y ), 1, canvas.man.maxTextureSize ) );
			}
			else
				newSelectionSize = new Dimension( 1, 1 );
		}
		else
			newSelectionSize = newCanvasSize;

		Vec2D newCenter;
		// ALL_LAYERS re-centres content on the middle of the new canvas; the other targets scale
		// about the old centre.
		if ( currentSettings.target == MultiLayerEdit.Target.ALL_LAYERS )
			newCenter = new Vec2D( newCanvasSize.width / 2.0, newCanvasSize.height / 2.0 );
		else
			newCenter = oldCenter;

		if ( floatOffset != null && appliesTo( canvas.getActiveLayerIndex() ) )
		{
			// Maps the offset relative to the centre; e.g. oldCenter.x 100, offset 60, scale 2 and
			// newCenter.x 200 give 200 + (60 - 100) * 2 = 120.
			floatOffset.x = (int) Math.floor( newCenter.x + (floatOffset.x - oldCenter.x) * scale.x );
			floatOffset.y = (int) Math.floor( newCenter.y + (floatOffset.y - oldCenter.y) * scale.y );
			canvas.setFloatOffset( floatOffset );
		}

		for ( int i=0; i<canvas.layers.size(); i++ )
		{
			// Only touch layers that need to change.

			final int index = i;
			Layer layer = canvas.layers.get( i );

			boolean modify = appliesTo( i );

			// Only the active layer carrying a floating offset takes the selection size; every
			// other layer takes the canvas size.
			Dimension newSize = floatOffset != null && canvas.getActiveLayerIndex() == index ?
				newSelectionSize : newCanvasSize;

			Rectangle baseBounds = getBaseBounds( index );

			// Untargeted layers are still resized when their current size differs from the size
			// computed for them.
			if ( modify || !newSize.equals( layer.getSize() ) )
				prepareLayer( i, newSize.width, newSize.height );

			Tex baseTex = getBaseTex( index );
			if ( modify )
			{
				layer.draw( tf -> currentSettings.filtering.render( workspace, tf, baseBounds,
						oldCenter, newCenter, scale, baseTex ), null );

				setModified( index, true );
			}
			else if ( isModified( index ) )
			{
				assert baseTex != null;
				layer.draw( tf -> restoreFunc( tf, baseBounds, baseTex ), null );
				setModified( index, false );
			}
		}

		// The selection mask is resized and scaled the same way as the active layer; if the active
		// layer is not affected, a mask altered by an earlier commit is restored instead.
		if ( appliesTo( canvas.getActiveLayerIndex() ) )
		{
			canvas.selection.resize( newSelectionSize.width, newSelectionSize.height, null );
			if ( oldSelectedBounds != null )
			{
				assert selectionTex != null;
				canvas.selection.draw( tf -> currentSettings.filtering.render(
						workspace, tf, oldSelectedBounds, oldCenter, newCenter,
						scale, selectionTex ), null );
			}
			selectionModified = true;
		}
		else if ( selectionModified )
			restoreSelection();

		// Canvas size is applied after all layers and the selection have their new sizes.
		canvas.setSize( newCanvasSize.width, newCanvasSize.height );

		assert canvas.integrity();
	}

	@Override
	public boolean showEditOptions()
	{
		return true;
	}

	@Override
	public HComponent createEditOptions( BastardGUI gui )
	{
		HRoot root = gui.root;
		// Three columns, rows added top to bottom: filtering, axis headers, size, scale, aspect
		// ratio checkbox and the apply-to controls; every control reads currentSettings live.
		HSizedGrid grid = new HSizedGrid( root, 3, 6 );

		int y = 0;
		grid.add( new HText( root, "Filtering" ), 0, y );
		Scale.Filtering[] filterings = Scale.Filtering.values();
		HVBox filterBox = new HVBox( root );
		filterBox.setInsets( 0 );
		filterBox.spacing = 0;
		for ( Scale.Filtering f : filterings )
		{
			final Scale.Filtering ff = f;
			// Each toggle shows as checked only while its filtering is current, and choosing one
			// commits at once.
			filterBox.add( new HToggleButton( root, f.friendlyName )
			{
				@Override
				public boolean isChecked()
				{
					if ( currentSettings.filtering == ff )
						return true;
					return false;
				}
				@Override
				public boolean setChecked( boolean checked )
				{
					currentSettings.filtering = ff;
					settingsChanged();
					return true;
				}
			} );
		}
		grid.add( filterBox, 1, y, 2, 1 );

		y++;
		grid.add( new HText( root, "X" )
		{
			@Override
			public int getPresentation()
			{
				// A presentation of 2 highlights the header of the dominant axis; the Y header
				// below inverts the same test.
				return currentSettings.dominantX ? 2 : 0;
			}
		}, 1, y );
		grid.add( new HText( root, "Y" )
		{
			@Override
			public int getPresentation()
			{
				return currentSettings.dominantX ? 0 : 2;
			}
		}, 2, y );

		y++;
		grid.add( new HText( root, "Size" )
		{
			@Override
			public int getPresentation()
			{
				return currentSettings.scale ? 0 : 2;
			}
		}, 0, y );
		grid.add( new HNumberField( gui, "####0" )
		{
			@Override
			protected Double getDefaultValue()
			{
				return getOldSize().getWidth();
			}
			@Override
			public void setValue( double value )
			{
				// With the ratio kept, height follows the old size, e.g. old 200x100 and 300 typed
				// gives (int)(300 * 100 / 200) = 150; otherwise height stays at the current
				// getSize height. Either way pixel mode with X dominant is set, and commit waits
				// for editDone.
				int clampedValue = Clamp.clampC( (int) value, 1, maxSize );

				if ( currentSettings.keepAspectRatio )
				{
					Dimension oldSize = getOldSize();
					currentSettings.sizeOrScale = new Vec2D(
						clampedValue,
						Clamp.clampC( (int) (value * (double) oldSize.height / (double) oldSize.width), 1, maxSize ) );
				}
				else
				{
					currentSettings.sizeOrScale =
						new Vec2D( clampedValue, ScaleEdit.this.getSize().height );
				}
				currentSettings.dominantX = true;
				currentSettings.scale = false;
			}
			@Override
			protected void editDone()
			{
				settingsChanged();
			}
			@Override
			public double getValue()
			{
				return ScaleEdit.this.getSize().width;
			}
		}, 1, y );
		grid.add( new HNumberField( gui, "####0" )
		{
			@Override
			protected Double getDefaultValue()
			{
				return getOldSize().getHeight();
			}
			@Override
			public void setValue( double value )
			{
				// Mirror of the width field: the width follows the old ratio or stays, and Y
				// becomes dominant.
				int clampedValue = Clamp.clampC( (int) value, 1, maxSize );

				if ( currentSettings.keepAspectRatio )
				{
					Dimension oldSize = getOldSize();
					currentSettings.sizeOrScale = new Vec2D(
						Clamp.clampC( (int) (value * (double) oldSize.width / (double) oldSize.height), 1, maxSize ),
						clampedValue );
				}
				else
				{
					currentSettings.sizeOrScale = new Vec2D( ScaleEdit.this.getSize().width, clampedValue );
				}
				currentSettings.dominantX = false;
				currentSettings.scale = false;
			}
			@Override
			protected void editDone()
			{
				settingsChanged();
			}
			@Override
			public double getValue()
			{
				return ScaleEdit.this.getSize().height;
			}
		}, 2, y );

		y++;
		grid.add( new HText( root, "Scale" )
		{
			@Override
			public int getPresentation()
			{
				return currentSettings.scale ? 2 : 0;
			}
		}, 0, y );
		grid.add( new HNumberField( gui, "#0.0###" )
		{
			@Override
			protected Double getDefaultValue()
			{
				return Double.valueOf( 1.0 );
			}
			@Override
			public void setValue( double value )
			{
				// With the ratio kept both factors are equal; otherwise the other axis keeps its
				// current getScale factor, which in pixel mode is first converted from pixels.
				if ( currentSettings.keepAspectRatio )
				{
					currentSettings.sizeOrScale =
						new Vec2D( value, value );
				}
				else
				{
					currentSettings.sizeOrScale =
						new Vec2D( value, getScale().y );
				}
				currentSettings.dominantX = true;
				currentSettings.scale = true;
			}
			@Override
			protected void editDone()
			{
				settingsChanged();
			}
			@Override
			public double getValue()
			{
				return getScale().x;
			}
		}, 1, y );
		grid.add( new HNumberField( gui, "#0.0###" )
		{
			@Override
			protected Double getDefaultValue()
			{
				return Double.valueOf( 1.0 );
			}
			@Override
			public void setValue( double value )
			{
				if ( currentSettings.keepAspectRatio )
				{
					currentSettings.sizeOrScale =
						new Vec2D( value, value );
				}
				else
				{
					currentSettings.sizeOrScale =
						new Vec2D( getScale().x, value );
				}
				currentSettings.dominantX = false;
				currentSettings.scale = true;
			}
			@Override
			protected void editDone()
			{
				settingsChanged();
			}
			@Override
			public double getValue()
			{
				return getScale().y;
			}
		}, 2, y );

		y++;
		grid.add( new HCheckButton( root, "Keep Aspect Ratio" )
		{
			@Override
			public boolean setChecked( boolean checked )
			{
				// Turning the ratio on recomputes the non-dominant axis before committing, so the
				// new constraint is applied at once.
				currentSettings.keepAspectRatio = checked;
				if ( checked )
					applyAspectRatio();
				settingsChanged();
				return true;
			}
			@Override
			public boolean isChecked()
			{
				return currentSettings.keepAspectRatio;
			}
		}, 0, y, 3, 1 );

		y++;
		grid.add( createApplyToGrid( gui ), 0, y, 3, 1 );

		y++;
		return grid;
	}

	/**
	 * In scale mode the dominant factor is copied to the other axis; in pixel mode the other axis
	 * is derived from the old size ratio, rounded and clamped, e.g. Y dominant with y 50 and old
	 * 200x100 gives x = round(50 * 2) = 100.
	 */
	protected void applyAspectRatio()
	{
		/* Try to preserve the ratio as it was before. */

		// X dominant.
		if ( currentSettings.dominantX )
		{
			if ( currentSettings.scale )
			{
				currentSettings.sizeOrScale = new Vec2D(
					currentSettings.sizeOrScale.x,
					currentSettings.sizeOrScale.x );
			}
			else
			{
				Dimension oldSize = getOldSize();
				currentSettings.sizeOrScale = new Vec2D(
					currentSettings.sizeOrScale.x,
					Clamp.clampC( (int) Math.round( currentSettings.sizeOrScale.x
						* (double) oldSize.height / (double) oldSize.width ), 1, maxSize ) );
			}
		}
		// Y dominant.
		else
		{
			if ( currentSettings.scale )
			{
				currentSettings.sizeOrScale = new Vec2D(
					currentSettings.sizeOrScale.y,
					currentSettings.sizeOrScale.y );
			}
			else
			{
				Dimension oldSize = getOldSize();
				currentSettings.sizeOrScale = new Vec2D(
					Clamp.clampC( (int) Math.round( currentSettings.sizeOrScale.y
						* (double) oldSize.width / (double) oldSize.height ), 1, maxSize ),
					currentSettings.sizeOrScale.y );
			}
		}
	}
}
