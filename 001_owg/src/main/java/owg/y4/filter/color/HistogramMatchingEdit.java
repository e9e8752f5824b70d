/*
 * Matches the red, green and blue distribution of the active layer to that of the layer at the
 * index just below it, inside the selection bounds or over the whole layer. The constructor reads
 * the lower layer once and builds its cumulative histograms. It turns them into three Lookup
 * tables that map a cumulative share back to a channel value. apply builds the active layer's own
 * cumulative histograms, replaces each counted pixel's channels with the target values at the same
 * share, blends by partial selection, and writes the result back.
 */
package owg.y4.filter.color;

import java.awt.Rectangle;
import java.nio.ByteBuffer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import owg.y4.Y4;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.undo.CPULayerEdit;

public class HistogramMatchingEdit extends CPULayerEdit
{
	HistogramMatching filter;
	
	/**
	 * Maps cumulative shares to channel values: entry k covers the range above p[k] up to p[k+1]
	 * and returns v[k], with p[0] left at 0. Entries must be added with rising shares.
	 */
	protected static class Lookup
	{
		float[] p = new float[257];
		byte[] v = new byte[256];
		int n = 0;
		
		public void add(float p, byte v)
		{
			this.p[n + 1] = p;
			this.v[n] = v;
			++n;
		}
		
		/**
		 * Searches for the bracket p[mid] < prob <= p[mid+1], starting from a guess proportional
		 * to prob. Example: with v = {10, 200} and p = {0, 0.5, 1.0}, find(0.3) starts at mid 0,
		 * sees 0 < 0.3 <= 0.5, and returns 10. find(0.8) starts at mid 1 and returns 200.
		 */
		public byte find(float prob)
		{
			int lo = 0;
			int hi = n;
			int mid = Math.round(prob * (n - 1));
			for(;;)
			{
				if(prob <= p[mid])
					hi = mid;
				else if(prob > p[mid + 1])
					lo = mid;
				else
					break;
				mid = (lo + hi) / 2;
			}
			return v[mid];
		}
	}
	
	Lookup[] targetLookup = new Lookup[] { new Lookup(), new Lookup(), new Lookup() };
	int targetTotal;
	
	public HistogramMatchingEdit(Canvas canvas, HistogramMatching filter)
	{
		super(canvas);
		this.filter = filter;
		if(canvas.selection.isEmpty())
			dataBounds = getLayer().getBounds();
		else
			dataBounds = canvas.selection.getSelectedBounds();
		
		validateLayerData();
		validateSelectionData();
		
		Layer target = canvas.layers.get(canvas.getActiveLayerIndex() - 1);
		ByteBuffer targetData = ByteBuffer.allocate(dataBounds.width * dataBounds.height * target.pixelSize);
		target.getPixels(dataBounds, targetData);
		
		int[][] targetHist = new int[3][256];
		
		// Zero here makes apply show a warning and leave the layer unchanged.
		targetTotal = computeCumulativeHistogram(targetHist, selectionData, targetData);
		
		{
			float rp = 0f;
			float gp = 0f;
			float bp = 0f;
			if(targetTotal > 0)
			{
				// An entry is added only where the cumulative share rises, so only values present
				// in the target get entries and shares stay strictly increasing. The last entry is
				// exactly 1, since the 255 bin equals the total.
				for(int i = 0; i < 256; ++i)
				{
					byte v = (byte)i;
					float r = (float)targetHist[0][i] / targetTotal;
					if(r > rp)
					{
						targetLookup[0].add(r, v);
						rp = r;
					}
					float g = (float)targetHist[1][i] / targetTotal;
					if(g > gp)
					{
						targetLookup[1].add(g, v);
						gp = g;
					}
					float b = (float)targetHist[2][i] / targetTotal;
					if(b > bp)
					{
						targetLookup[2].add(b, v);
						bp = b;
					}
				}
			}
		}
	}
	
	/**
	 * Counts the RGB values of 4-byte pixels with nonzero alpha, and with a nonzero selection byte
	 * (one byte per pixel) when a mask is given. It then turns each channel's counts into running
	 * sums. Returns the number counted; when that is zero it returns before summing.
	 */
	protected int computeCumulativeHistogram(int[][] h, ByteBuffer selectionData, ByteBuffer imageData)
	{
		int total = 0;
		if(selectionData == null)
		{
			for(int i = 0; i < imageData.capacity(); i += 4)
			{
				int a = imageData.get(i + 3) & 0xFF;
				if(a == 0)
					continue;
				int r = imageData.get(i) & 0xFF;
				int g = imageData.get(i + 1) & 0xFF;
				int b = imageData.get(i + 2) & 0xFF;
				
				++h[0][r];
				++h[1][g];
				++h[2][b];
				
				++total;
			}
		}
		else
		{
			for(int i = 0, j = 0; i < imageData.capacity(); i += 4, ++j)
			{
				byte s = selectionData.get(j);
				if(s == 0)
					continue;
				byte a = imageData.get(i + 3);
				if(a == 0)
					continue;
				int r = imageData.get(i) & 0xFF;
				int g = imageData.get(i + 1) & 0xFF;
				int b = imageData.get(i + 2) & 0xFF;
				
				++h[0][r];
				++h[1][g];
				++h[2][b];
				
				++total;
			}
		}
		if(total == 0)
			return 0;
		
		for(int i = 1; i < 256; ++i)
		{
			h[0][i] += h[0][i-1];
			h[1][i] += h[1][i-1];
			h[2][i] += h[2][i-1];
		}
		return total;
	}
	
	/**
	 * Refreshes the layer and selection buffers the same way the constructor does.
	 */
	@Override
	protected void validateRedo()
	{
		validateLayerData();
		validateSelectionData();
	}
	
	@Override
	public void commit()
	{
		apply();
		deactivate();
	}
	
	@Override
	protected Rectangle getEditRect()
	{
		return dataBounds;
	}
	
	@Override
	protected void apply()
	{
		if(targetTotal == 0)
		{
			SwingUtilities.invokeLater(() ->
					JOptionPane.showMessageDialog(
							Y4.y4.canvas,
							"The selection did not cover any visible pixels in the underlying layer.",
							"Histogram Matching Failed",
							JOptionPane.WARNING_MESSAGE));
			return;
		}
		
		int[][] hist = new int[3][256];
		
		int total = computeCumulativeHistogram(hist, selectionData, layerData);
		if(total == 0)
		{
			SwingUtilities.invokeLater(() ->
					JOptionPane.showMessageDialog(
							Y4.y4.canvas,
							"The selection did not cover any visible pixels in the active layer.",
							"Histogram Matching Failed",
							JOptionPane.WARNING_MESSAGE));
			return;
		}
		
		// Pixels skipped for zero alpha stay all-zero bytes in this fresh buffer, alpha included.
		ByteBuffer mod = ByteBuffer.allocate(dataBounds.width * dataBounds.height * 4);
		
		for(int i = 0, j = 0; i < mod.capacity(); i += 4, ++j)
		{
			byte a = layerData.get(i + 3);
			if(a == 0)
				continue;
			
			// Without a mask every pixel counts as fully selected.
			int s = selectionData == null ? 0xFF : selectionData.get(j) & 0xFF;
			if(s == 0)
			{
				mod.put(i, layerData.get(i));
				mod.put(i + 1, layerData.get(i + 1));
				mod.put(i + 2, layerData.get(i + 2));
			}
			else
			{
				int r = layerData.get(i) & 0xFF;
				int g = layerData.get(i + 1) & 0xFF;
				int b = layerData.get(i + 2) & 0xFF;
				
				// Every pixel reaching here was counted in hist, so each share lies in (0, 1] and
				// falls inside the lookup's range.
				float rp = hist[0][r] / (float)total;
				float gp = hist[1][g] / (float)total;
				float bp = hist[2][b] / (float)total;
				
				if(s == 0xFF || canvas.hasFloatingLayer())
				{
					mod.put(i, targetLookup[0].find(rp));
					mod.put(i + 1, targetLookup[1].find(gp));
					mod.put(i + 2, targetLookup[2].find(bp));
				}
				else
				{
					// Partial selection blends linearly. For example, r 100, matched 200 and s 128
					// give (100*127 + 128*200) / 255 = 150.
					int si = 0xFF - s;
					mod.put(i, (byte)((r * si + s * (targetLookup[0].find(rp) & 0xFF)) / 255));
					mod.put(i + 1, (byte)((g * si + s * (targetLookup[1].find(gp) & 0xFF)) / 255));
					mod.put(i + 2, (byte)((b * si + s * (targetLookup[2].find(bp) & 0xFF)) / 255));
				}
			}
			mod.put(i + 3, a);
		}
		
		getLayer().setPixels(dataBounds, mod);
	}
	
	@Override
	public String getName()
	{
		return "Histogram Matching";
	}
}
