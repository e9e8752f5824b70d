/*
 * Takes a snapshot of the canvas settings, each layer's settings and bounds, and the selection
 * bounds. sanity later compares that snapshot with the live canvas and names actionLabel in any
 * failure message. Every check is a Java assert, so sanity only detects differences when
 * assertions are enabled (-ea).
 */
package owg.y4.undo;

import java.awt.Rectangle;
import java.util.Objects;

import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.canvas.Selection;

public class Preconditions
{
	/**
	 * Holds a copy made through set, not a reference, so later changes to the canvas leave the
	 * snapshot intact.
	 */
	Canvas.Settings settings = new Canvas.Settings();
	Rectangle[] layerBounds;
	Layer.Settings[] layerSettings;
	Rectangle selectionBounds;
	
	public Preconditions(Canvas canvas)
	{
		settings.set(canvas.settings);
		
		layerSettings = new Layer.Settings[canvas.layers.size()];
		layerBounds = new Rectangle[canvas.layers.size()];
		for(int i = 0; i < layerSettings.length; i++)
		{
			Layer layer = canvas.layers.get(i);
			// Each layer gets a new Settings object built with its name and then filled by set, so
			// the snapshot shares no settings object with the live layer.
			layerSettings[i] = new Layer.Settings(layer.settings.name);
			layerSettings[i].set(layer.settings);
			layerBounds[i] = layer.getBounds();
		}

		selectionBounds = canvas.selection.getBounds();
	}
	
	/**
	 * The canvas-wide fields are checked first, then the layer count, and only then each layer in
	 * index order.
	 */
	public void sanity(Canvas canvas, String actionLabel) throws AssertionError
	{
		assert settings.width == canvas.settings.width : "Bad width " + settings.width + "/" + canvas.settings.width + " caused by: " + actionLabel;
		assert settings.height == canvas.settings.height : "Bad height " + settings.height + "/" + canvas.settings.height + " caused by: " + actionLabel;
		assert settings.activeLayer == canvas.settings.activeLayer : "Bad active layer " + settings.activeLayer + "/" + canvas.settings.activeLayer + " caused by: " + actionLabel;
		// Objects.equals lets a null float offset on both sides count as equal.
		assert Objects.equals(settings.floatOffset, canvas.settings.floatOffset) : "Bad float offset " + settings.floatOffset + "/" + canvas.settings.floatOffset + " caused by: " + actionLabel;

		assert layerSettings.length == canvas.layers.size() : "Bad layer count " + layerSettings.length + "/" + canvas.layers.size() + " caused by: " + actionLabel;
		for(int i = 0; i < layerSettings.length; i++)
		{
			Layer layer = canvas.layers.get(i);
			Layer.Settings preLayerSettings = layerSettings[i];
			Layer.Settings postLayerSettings = layer.settings;
			assert Objects.equals(preLayerSettings.name, postLayerSettings.name) : "Bad name at " + i + " " + preLayerSettings.name + "/" + postLayerSettings.name + " caused by: " + actionLabel;
			assert preLayerSettings.visible == postLayerSettings.visible : "Bad visibility at " + i + " " + preLayerSettings.visible + "/" + postLayerSettings.visible + " caused by: " + actionLabel;
			assert preLayerSettings.opacity == postLayerSettings.opacity : "Bad opacity at " + i + " " + preLayerSettings.opacity + "/" + postLayerSettings.opacity + " caused by: " + actionLabel;
			assert Objects.equals(preLayerSettings.blendMode, postLayerSettings.blendMode) : "Bad blend mode at " + i + " " + preLayerSettings.blendMode + "/" + postLayerSettings.blendMode + " caused by: " + actionLabel;

			Rectangle preBounds = layerBounds[i];
			// The layer's live position and size are compared field by field with the bounds
			// recorded at construction.
			assert 
				layer.getX()==preBounds.x
				&&
				layer.getY()==preBounds.y
				&&
				layer.getWidth()==preBounds.width
				&&
				layer.getHeight()==preBounds.height
				:
				"Bad layer size at " + i + ": " + preBounds + "/" + layer.getBounds() + " caused by: " + actionLabel;
		}

		// The selection's bounds are checked the same way; the local named layer refers to the
		// selection.
		Selection layer = canvas.selection;
		Rectangle preBounds = selectionBounds;
		assert 
				layer.getX()==preBounds.x
				&&
				layer.getY()==preBounds.y
				&&
				layer.getWidth()==preBounds.width
				&&
				layer.getHeight()==preBounds.height
				:
				"Bad selection size: " + preBounds + "/" + layer.getBounds() + " caused by: " + actionLabel;
	}
}
