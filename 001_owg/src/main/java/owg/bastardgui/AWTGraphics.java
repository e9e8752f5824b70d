package owg.bastardgui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;

/**
 * Paints through a java.awt.Graphics2D, which painters that need more than HGraphics may use
 * directly.
 */
public class AWTGraphics implements HGraphics {
	
	/** What push changed, for pop to restore, and the area push left, for setClip. */
	protected static class Frame {
		final AffineTransform transform;
		final Shape clip, area;
		
		Frame(AffineTransform transform, Shape clip, Shape area) {
			this.transform = transform;
			this.clip = clip;
			this.area = area;
		}
	}
	
	public final Graphics2D g;
	protected final ArrayDeque<Frame> stack = new ArrayDeque<>();
	protected Frame base;
	protected Composite baseComposite;
	
	public AWTGraphics(Graphics2D g) {
		this.g = g;
	}
	
	@Override
	public void begin() {
		stack.clear();
		base = new Frame(g.getTransform(), g.getClip(), g.getClip());
		baseComposite = g.getComposite();
	}
	
	@Override
	public void end() {
		while (!stack.isEmpty())
			pop();
		if (base != null) {
			g.setTransform(base.transform);
			g.setClip(base.clip);
			g.setComposite(baseComposite);
			g.setPaintMode();
		}
	}
	
	@Override
	public void setColor(HColor color) {
		g.setColor(color.get());
	}
	
	/** Draws over what is there with the given opacity (1 is opaque); also ends XOR mode. */
	@Override
	public void setBlendMode(float blendMode) {
		g.setPaintMode();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, blendMode));
	}
	
	/** Moves the origin to (x, y) and clips to the given size, until the matching pop. */
	@Override
	public void push(int x, int y, int width, int height) {
		AffineTransform t = g.getTransform();
		Shape clip = g.getClip();
		g.translate(x, y);
		g.clipRect(0, 0, width, height);
		stack.push(new Frame(t, clip, g.getClip()));
	}
	
	@Override
	public void pop() {
		Frame f = stack.pop();
		g.setTransform(f.transform);
		g.setClip(f.clip);
	}
	
	/** Clips to the rectangle within the area of the current push (or of begin). */
	@Override
	public void setClip(int x, int y, int width, int height) {
		Frame f = stack.isEmpty() ? base : stack.peek();
		g.setClip(f == null ? null : f.area);
		g.clipRect(x, y, width, height);
	}
	
	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}
	
	@Override
	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}
	
	@Override
	public void drawRect(int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}
	
	@Override
	public void draw3DRect(int x, int y, int width, int height, boolean raised) {
		g.draw3DRect(x, y, width, height, raised);
	}
	
	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}
	
	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}
	
	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		g.drawPolyline(xPoints, yPoints, nPoints);
	}
	
	/** Inverts what is drawn over, for markers that must show on any colour (draw in white). */
	@Override
	public void setXORMode() {
		g.setXORMode(Color.BLACK);
	}
}
