/*
 * Interactive cubic-Bezier stroke tool that keeps a list of handles and repaints the active layer
 * from them. update() is the per-frame state machine: it moves through Phase values to create,
 * extend and adjust handles, records each step in a private undo manager, and marks the cached
 * geometry stale. validate() then turns the handles into flattened curve points and per-point
 * widths, draws them as a coverage mask into the canvas stroke texture, and blends a colour or
 * gradient through that mask into the layer's GPU data. deactivate(), flush(), undo(), redo() and
 * cancel() move that layer data in and out within bounds taken from the extents validate()
 * records.
 */
package owg.y4.tool.paint;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2GL3;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.function.IntToDoubleFunction;

import owg.bastardgui.HComponent;
import owg.bastardgui.HHBox;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.BufferUsage;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder2F;
import owg.gl.modelbuilder.AttribBuilder3F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSwizzle;
import owg.util.color.RGB;
import owg.util.math.Clamp;
import owg.util.math.Lerp;
import owg.util.math.Trig;
import owg.util.math.Vec2D;
import owg.util.primitivelists.FloatList;
import owg.util.simpleundomanager.SimpleUndoManager;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasCompositor;
import owg.y4.canvas.CanvasGUI;
import owg.y4.gui.HColorField;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.icon.CursorManager;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.misc.AGGCurve4;
import owg.y4.misc.PixelLines;
import owg.y4.misc.RoundedLines;
import owg.y4.tool.ActiveEdit;
import owg.y4.tool.ToolManager;
import owg.y4.tool.TransferableEdit;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.GPULayerData;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.PreviewEdit;
import owg.y4.undo.UndoDirection;

/**
 * Edit object for one Bezier stroke, created with the press position and button and alive until
 * the stroke is committed or cancelled.
 */
public class BezierEdit extends CanvasEditImpl
implements ActiveEdit, StandardActionHandler, PreviewEdit, ModifiableEdit, TransferableEdit {

	public final BezierTool tool;
	public final BezierTool.Settings settings;
	public final GPULayerData data;

	/**
	 * What an ADJUST-phase drag changes, each giving the cursor shown while hovering or dragging
	 * it.
	 */
	public enum Op {
		MOVE_HANDLE {
			@Override
			public Cursor cursor(final CursorManager cursors) {
				return cursors.move;
			}
		},
		MOVE_NEG {
			@Override
			public Cursor cursor(final CursorManager cursors) {
				return cursors.get("rotate");
			}
		},
		MOVE_POS {
			@Override
			public Cursor cursor(final CursorManager cursors) {
				return cursors.get("rotate");
			}
		},
		SCALE_HANDLE {
			@Override
			public Cursor cursor(final CursorManager cursors) {
				return cursors.get("resize");
			}
		};

		public abstract Cursor cursor(CursorManager cursors);
	}

	/**
	 * DRAG follows the first press, AP0 and AP1 set the start and end tangents, P2P places points
	 * one click at a time in poly mode, and ADJUST lets any handle be dragged.
	 */
	protected enum Phase {
		DRAG, AP0, AP1, P2P, ADJUST
	}

	/**
	 * One curve knot: segments pass through location, the outgoing control point is location +
	 * offset and the incoming one is location - offset, and scale (0 to 1) sets the stroke width
	 * at the knot.
	 */
	protected static class Handle {

		public Vec2D location;
		public Vec2D offset;
		public float scale;

		public Handle(final Vec2D location, final float scale) {
			this.location = location;
			this.offset = Vec2D.ZERO;
			this.scale = scale;
		}

	}

	/**
	 * End-of-stroke colour; when gradient mode is on and the mode is not a loop, altColor is used
	 * at the start instead.
	 */
	public final float[] color = new float[3];
	public final float[] altColor = new float[3];
	public final int mouseButton;

	protected final SimpleUndoManager undo;
	protected ArrayList<Handle> handles;
	/**
	 * Becomes true in P2P once the button that started the edit is up, so the opening press is not
	 * read as a point-adding click.
	 */
	protected boolean released = false;

	/**
	 * Cleared by every geometry or setting change; validate() rebuilds and repaints only while it
	 * is false.
	 */
	protected boolean valid = false;
	protected final ArrayList<Vec2D> curvePoints = new ArrayList<>();
	protected final ArrayList<Vec2D> arrowPoints = new ArrayList<>(3);
	/**
	 * Holds one width factor for each entry of curvePoints, at the same index, which radius(i)
	 * relies on.
	 */
	protected final FloatList curveScale = new FloatList();
	/**
	 * ex/ey is the bounding box of the curve points plus arrow, tx/ty the box of the curve points
	 * alone.
	 */
	protected double ex0, ey0;
	protected double ex1, ey1;
	protected double tx0, ty0;
	protected double tx1, ty1;

	/**
	 * dragOp and dragHandle name the hovered or dragged target; dragRef is its value before the
	 * drag (a scale is kept in x) and dragStart is the press point, null while no drag is running.
	 */
	protected Op dragOp;
	protected int dragHandle;
	protected Vec2D dragStart;
	protected Vec2D dragRef;

	protected Phase phase;

	/**
	 * Both handles start at the press point and diverge once update() runs; sharpStart/sharpEnd
	 * give scale 0, which narrows that end to radius 0.5.
	 */
	public BezierEdit(final Canvas canvas, final BezierTool tool, final Vec2D mouse, final int mouseButton, boolean sharpStart, boolean sharpEnd) {
		super(canvas);
		// Captures the active layer's pixel data so it can be repainted and later restored;
		// bindDisposal attaches its lifetime to this edit.
		this.data = new GPULayerData(canvas, canvas.getActiveLayerIndex(), getSourceFile());
		bindDisposal(this.data);
		this.tool = tool;
		this.settings = tool.settings.clone(BezierTool.Settings.class);
		tool.palette.getColor(mouseButton, this.color);
		// The secondary colour comes from palette index 3 when button 1 started the edit, and from
		// index 1 otherwise.
		tool.palette.getColor(mouseButton == 1? 3 : 1, this.altColor);
		this.mouseButton = mouseButton;

		// Sharp ends are ignored in loop mode, and in non-poly mode when both ends are requested
		// sharp.
		if(this.settings.mode.loop || !this.settings.mode.poly && sharpStart && sharpEnd) {
			sharpStart = sharpEnd = false;
		}
		this.undo = new SimpleUndoManager(100);
		this.handles = new ArrayList<>();
		this.handles.add(new Handle(mouse, sharpStart? 0 : 1));
		this.handles.add(new Handle(mouse, sharpEnd? 0 : 1));
		// Poly mode starts directly in point placement; the other modes start by dragging out a
		// first segment.
		this.phase = this.settings.mode.poly? Phase.P2P : Phase.DRAG;
	}

	@Override
	public void commit() {}

	/**
	 * Renders the given VAO with the layer data as colour and the selection mask as alpha; tm0 and
	 * tm1 map canvas positions into those two textures, the same way vertex() fills texCoord1.
	 */
	protected void draw(final Transform2D transform, final ShaderProgram shader, final VertexArrayObject vao) {
		Transform2D tm0 = new Transform2D(ShaderUniform.TEXTURE_MATRIX0);
			tm0.scale(1.0 / this.data.tex.width, 1.0 / this.data.tex.height);
			tm0.translate(-this.data.offset.x, -this.data.offset.y);
		Transform2D tm1 = new Transform2D(ShaderUniform.TEXTURE_MATRIX1);
			tm1.scale(1.0 / this.canvas.selection.getWidth(), 1.0 / this.canvas.selection.getHeight());
			tm1.translate(-this.canvas.selection.getX(), -this.canvas.selection.getY());
		vao.render(shader, transform, tm0, tm1,
			ShaderSampler.COLOR.binding(this.data.tex),
			ShaderSampler.ALPHA.binding(this.canvas.selection.getMaskTexture()));
	}

	/**
	 * Runs once per frame with the mouse in canvas coordinates and returns true once button 3 has
	 * been released in an ending state, and false otherwise.
	 */
	@Override
	public boolean update(final CanvasGUI gui, final Transform2D transform, final Vec2D localMouse) {
		if(this.phase == Phase.DRAG) {
			// drag new curve
			Handle h0 = this.handles.get(0);
			Handle h1 = this.handles.get(this.handles.size() - 1);
			if(!h1.location.equals(localMouse)) {
				h1.location = localMouse;
				// Half the drag vector on both handles puts both control points at the midpoint,
				// giving a straight segment: press (0,0), mouse (10,0) gives offset (5,0) and
				// controls at (5,0).
				h0.offset = h1.location.subbed(h0.location).multd(0.5);
				h1.offset = h0.offset;
				this.valid = false;
			}
			validate();
			this.workspace.statusBar.dragCursor(gui, h0.location, localMouse);

			if(!this.workspace.mouse.down(this.mouseButton)) {
				// switch to adjusting the start point
				this.phase = Phase.AP0;
			}
		} else if(this.phase == Phase.AP0 || this.phase == Phase.AP1) {
			// adjust start or end point
			Handle h = this.handles.get(this.phase == Phase.AP1? 1 : 0);
			Vec2D off;
			// For the end handle the offset is reversed so the incoming control point location -
			// offset sits exactly under the mouse.
			if(this.phase == Phase.AP1) off = h.location.subbed(localMouse);
			else off = localMouse.subbed(h.location);
			if(!h.offset.equals(off)) {
				h.offset = off;
				this.valid = false;
			}
			validate();

			// Each release of button 1 moves on one step: start tangent, then end tangent, then
			// free adjustment.
			if(this.workspace.mouse.releasing(1)) {
				if(this.phase == Phase.AP0) this.phase = Phase.AP1;
				else this.phase = Phase.ADJUST;
			}

			this.workspace.statusBar.dragCursor(gui, h.location, localMouse);

			if(this.workspace.mouse.releasing(3)) {
				return true;
			}
		} else if(this.phase == Phase.P2P) {
			// add point in poly mode
			if(this.handles.size() > 2) {
				// Loop mode: the tangents of the previous, moving and first handles are each a
				// quarter of the vector between their two neighbours, wrapping round to handles 0
				// and 1, so the closing segment stays smooth.
				if(this.settings.mode.loop) {
					Handle hp2 = this.handles.get(this.handles.size() - 3);
					Handle hp1 = this.handles.get(this.handles.size() - 2);
					Handle hc = this.handles.get(this.handles.size() - 1);
					Handle hn1 = this.handles.get(0);
					Handle hn2 = this.handles.get(1);
					this.workspace.statusBar.dragCursor(gui, hp1.location, localMouse);

					if(!hc.location.equals(localMouse)) {
						hc.location = localMouse;
						hp1.offset = hc.location.subbed(hp2.location).multd(0.25);
						hc.offset = hn1.location.subbed(hp1.location).multd(0.25);
						hn1.offset = hn2.location.subbed(hc.location).multd(0.25);
						this.valid = false;
					}
				} else {
					Handle hp2 = this.handles.get(this.handles.size() - 3);
					Handle hp1 = this.handles.get(this.handles.size() - 2);
					Handle hc = this.handles.get(this.handles.size() - 1);
					this.workspace.statusBar.dragCursor(gui, hp1.location, localMouse);

					if(!hc.location.equals(localMouse)) {
						hc.location = localMouse;
						// The previous handle gets a quarter of the vector between its neighbours;
						// the moving end gets a tangent built from the last three locations, since
						// it has no following neighbour.
						hp1.offset = hc.location.subbed(hp2.location).multd(0.25);
						hc.offset = hc.location.maded(hp1.location, -1.5)
							 .maded(hp2.location, 0.5).multd(0.25);
						// With exactly three handles the first handle's tangent is built the same
						// way from the first three points, so the start matches the end.
						if(this.handles.size() == 3) {
							Handle h0 = this.handles.get(0);
							h0.offset = hp2.location
								.maded(hp1.location, -1.5)
								.maded(hc.location, 0.5)
								.multd(-0.25);
						}
						this.valid = false;
					}
				}
			} else {
				Handle hp = this.handles.get(this.handles.size() - 2);
				Handle hc = this.handles.get(this.handles.size() - 1);
				this.workspace.statusBar.dragCursor(gui, hp.location, localMouse);

				if(!hc.location.equals(localMouse)) {
					hc.location = localMouse;
					// With one fixed point and the moving one, both tangents are a quarter of the
					// span, putting the controls at 1/4 and 3/4 of a straight line.
					hp.offset = hc.location.subbed(hp.location).multd(0.25);
					hc.offset = hp.offset;
					this.valid = false;
				}
			}

			if(this.released) {
				// A button-1 click freezes the moving handle in place and appends a new moving
				// handle; the offsets about to be rewritten by the next frames are saved so undo
				// can put them back.
				if(this.workspace.mouse.pressing(1)) {
					Runnable restore;

					if(this.handles.size() > 2) {
						Vec2D hco = this.handles.get(this.handles.size() - 1).offset;
						Vec2D h0o = this.handles.get(0).offset;
						restore = () -> {
							this.handles.get(this.handles.size() - 1).offset = hco;
							this.handles.get(0).offset = h0o;
						};
					} else {
						Vec2D hpo = this.handles.get(this.handles.size() - 2).offset;
						Vec2D hco = this.handles.get(this.handles.size() - 1).offset;
						restore = () -> {
							this.handles.get(this.handles.size() - 2).offset = hpo;
							this.handles.get(this.handles.size() - 1).offset = hco;
						};
					}

					Handle h = this.handles.get(this.handles.size() - 1);
					// The new moving handle inherits the end scale (which may be sharp), and the
					// handle it replaces becomes a full-width interior knot.
					this.handles.add(new Handle(localMouse, h.scale));
					h.scale = 1.0f;
					// The undo removes the moving handle and hands its scale back to the previous
					// handle; the redo moves the current last handle to the click point and
					// appends again.
					this.undo.record(() -> {
						Handle h2 = this.handles.remove(this.handles.size() - 1);
						this.handles.get(this.handles.size() - 1).scale = h2.scale;
						restore.run();
						this.valid = false;
					}, () -> {
						Handle h2 = this.handles.get(this.handles.size() - 1);
						h2.location = localMouse;
						this.handles.add(new Handle(localMouse, h2.scale));
						h2.scale = 1.0f;
						this.valid = false;
					}, "Add point");
				}

				if(this.workspace.mouse.releasing(3)) {
					// Right-release before any point was placed drops the moving handle, leaving
					// one handle so deactivate() cancels the edit.
					if(this.handles.size() == 2) {
						this.handles.remove(this.handles.size() - 1);
						return true;
					} else {
						// Otherwise the last "Add point" is undone so the moving handle
						// disappears, the state is saved for redo, and the curve passes to ADJUST.
						this.undo.undo();
						this.valid = false;
						this.phase = Phase.ADJUST;

						Runnable recover;

						if(this.handles.size() > 2) {
							Vec2D hpo = this.handles.get(this.handles.size() - 2).offset;
							Vec2D hcp = this.handles.get(this.handles.size() - 1).location;
							Vec2D hco = this.handles.get(this.handles.size() - 1).offset;
							Vec2D h0o = this.handles.get(0).offset;
							recover = () -> {
								this.handles.get(this.handles.size() - 2).offset = hpo;
								this.handles.get(this.handles.size() - 1).location = hcp;
								this.handles.get(this.handles.size() - 1).offset = hco;
								this.handles.get(0).offset = h0o;
							};
						} else {
							Vec2D h0o = this.handles.get(0).offset;
							Vec2D h1p = this.handles.get(1).location;
							Vec2D h1o = this.handles.get(1).offset;
							recover = () -> {
								this.handles.get(0).offset = h0o;
								this.handles.get(1).location = h1p;
								this.handles.get(1).offset = h1o;
							};
						}

						// Undoing "End curve" returns to point placement; redoing it restores the
						// saved handle state and goes back to ADJUST.
						this.undo.record(() -> {
							this.phase = Phase.P2P;
						}, () -> {
							recover.run();
							this.valid = false;
							this.phase = Phase.ADJUST;
						}, "End curve");
					}
				}
			} else {
				if(!this.workspace.mouse.down(this.mouseButton)) {
					this.released = true;
				}
			}

			validate();
		} else if(this.phase == Phase.ADJUST) {
			// adjust control points
			if(this.dragStart == null) {
				// While not dragging, every frame hit-tests handles again; dragOp stays null when
				// nothing lies within 16 screen units of the mouse.
				this.dragOp = null;

				double scale = gui.getScale();
				double threshold = 16 / scale;
				// Distances are squared, and each hit lowers the limit to its own distance, so the
				// closest target wins.
				double closestD = Trig.sq(threshold);

				for(int i = 0; i < this.handles.size(); ++i) {
					Handle h = this.handles.get(i);

					double dh = localMouse.sqDistance(h.location);
					// Because the tests use <=, at equal distance a tangent end beats its knot and
					// a later handle beats an earlier one.
					if(dh <= closestD) {
						if(this.workspace.keyboard.down(KeyEvent.VK_CONTROL)) {
							this.dragOp = Op.SCALE_HANDLE;
							this.dragRef = new Vec2D(h.scale, 0);
						} else {
							this.dragOp = Op.MOVE_HANDLE;
							this.dragRef = h.location;
						}
						this.dragHandle = i;
						closestD = dh;
					}

					double dn = localMouse.sqDistance(h.location.subbed(h.offset));
					if(dn <= closestD) {
						this.dragOp = Op.MOVE_NEG;
						this.dragHandle = i;
						this.dragRef = h.offset;
						closestD = dn;
					}

					double dp = localMouse.sqDistance(h.location.added(h.offset));
					if(dp <= closestD) {
						this.dragOp = Op.MOVE_POS;
						this.dragHandle = i;
						this.dragRef = h.offset;
						closestD = dp;
					}
				}

				this.workspace.statusBar.cursor(gui, localMouse);

				if(this.workspace.mouse.pressing(1) && this.dragOp != null) {
					this.dragStart = localMouse;
				}
			} else {
				Handle h = this.handles.get(this.dragHandle);
				if(this.dragOp == Op.MOVE_HANDLE) {
					Vec2D loc = this.dragRef.added(localMouse).subbed(this.dragStart);
					if(!h.location.equals(loc)) {
						h.location = loc;
						this.valid = false;
					}
				} else if(this.dragOp == Op.SCALE_HANDLE) {
					// The drag is projected onto the direction from the knot to the press point,
					// so moving outward widens the end; 32 skin-scaled screen units of outward
					// movement add 1.0 to the scale, clamped to 0..1.
					Vec2D vd = this.dragStart.subbed(h.location).normalized();
					float s = (float)Clamp.clamp(this.dragRef.x +
						(localMouse.subbed(h.location).dot(vd)
						- this.dragStart.subbed(h.location).dot(vd)) * gui.getScale()
						/ (32 * this.workspace.skin.getScale()),
						0.0, 1.0);
					if(h.scale != s) {
						h.scale = s;
						this.valid = false;
					}
				} else {
					Vec2D off = localMouse.subbed(this.dragStart);
					// The negative control point is location - offset, so mouse movement is
					// subtracted from the offset for MOVE_NEG and added for MOVE_POS.
					if(this.dragOp == Op.MOVE_NEG) off = this.dragRef.subbed(off);
					else off = this.dragRef.added(off);
					if(!h.offset.equals(off)) {
						h.offset = off;
						this.valid = false;
					}
				}
				this.workspace.statusBar.dragCursor(gui, h.location, localMouse);
			}
			validate();

			// On release one undo step is recorded with the value before the drag (dRef) and the
			// value after it (dMod), so undo and redo just assign those values.
			if(this.dragStart != null && this.workspace.mouse.releasing(1)) {
				Op dOp = this.dragOp;
				int dHandle = this.dragHandle;
				Vec2D dRef = this.dragRef;
				Vec2D dMod;
				if(dOp == Op.MOVE_HANDLE) {
					dMod = this.handles.get(dHandle).location;
				} else if(dOp == Op.SCALE_HANDLE) {
					dMod = new Vec2D(this.handles.get(dHandle).scale, 0);
				} else {
					dMod = this.handles.get(dHandle).offset;
				}
				this.undo.record(() -> {
					if(dOp == Op.MOVE_HANDLE) {
						this.handles.get(dHandle).location = dRef;
					} else if(dOp == Op.SCALE_HANDLE) {
						this.handles.get(dHandle).scale = dRef.xf();
					} else {
						this.handles.get(dHandle).offset = dRef;
					}
					this.valid = false;
				}, () -> {
					if(dOp == Op.MOVE_HANDLE) {
						this.handles.get(dHandle).location = dMod;
					} else if(dOp == Op.SCALE_HANDLE) {
						this.handles.get(dHandle).scale = dMod.xf();
					} else {
						this.handles.get(dHandle).offset = dMod;
					}
					this.valid = false;
				}, dOp.toString());
				this.dragStart = null;
			}

			if(this.dragOp != null) {
				this.workspace.cursor = this.dragOp.cursor(this.workspace.skin.cursors);
			}

			if(this.workspace.mouse.releasing(3)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Callback for curve4Div that appends each flattened point and grows the ex/ey bounds; without
	 * antialiasing points snap to pixel centres, for example 3.7 becomes 3.5.
	 */
	protected void curvePoint(final Void unused, double x, double y, final double t) {
		// snap to pixel centres when not antialiasing
		if(!this.settings.antialiasing) { x = Math.floor(x) + 0.5; y = Math.floor(y) + 0.5; }
		this.curvePoints.add(new Vec2D(x, y));
		this.ex0 = Math.min(this.ex0, x); this.ey0 = Math.min(this.ey0, y);
		this.ex1 = Math.max(this.ex1, x); this.ey1 = Math.max(this.ey1, y);
	}

	/**
	 * Rebuilds all geometry from the handles and repaints the layer when valid is false; undo and
	 * redo actions only clear the flag, so the next frame's validate() shows their result.
	 */
	protected void validate() {
		if(!this.valid) {
			double approximationScale = 1.0;
			double angleTolerance = 0.2617993877991494; // 15 degrees
			double cuspLimit = 0.017453292519943295; // 1 degree

			this.curvePoints.clear();
			this.arrowPoints.clear();
			this.curveScale.length = 0;
			// Bounds start inverted (min at canvas size, max at 0) so the first point added sets
			// them.
			this.ex0 = this.canvas.getWidth(); this.ey0 = this.canvas.getHeight();
			this.ex1 = 0.0; this.ey1 = 0.0;
			for(int i = 1; i < this.handles.size(); ++i) {
				Handle h0 = this.handles.get(i - 1);
				Handle h1 = this.handles.get(i);
				Vec2D p0 = h0.location;
				Vec2D p1 = h1.location;
				int s = this.curvePoints.size();
				// Each segment is flattened from its knots and the control points location ±
				// offset, and genScales fills widths for exactly the points that segment appended.
				AGGCurve4.curve4Div(p0.x, p0.y, p0.x + h0.offset.x, p0.y + h0.offset.y,
					p1.x - h1.offset.x, p1.y - h1.offset.y, p1.x, p1.y,
					approximationScale, angleTolerance, cuspLimit,
					this::curvePoint, null);
				genScales(s, h0.scale, h1.scale);
			}
			// The closing segment is added only with more than two handles or in ADJUST, so a
			// two-handle loop does not double back on itself while it is still being placed.
			boolean loop = this.settings.mode.loop && (this.handles.size() > 2 || this.phase == Phase.ADJUST);
			if(loop) {
				Handle h0 = this.handles.get(this.handles.size() - 1);
				Handle h1 = this.handles.get(0);
				Vec2D p0 = h0.location;
				Vec2D p1 = h1.location;
				int s = this.curvePoints.size();
				AGGCurve4.curve4Div(p0.x, p0.y, p0.x + h0.offset.x, p0.y + h0.offset.y,
					p1.x - h1.offset.x, p1.y - h1.offset.y, p1.x, p1.y,
					approximationScale, angleTolerance, cuspLimit,
					this::curvePoint, null);
				genScales(s, h0.scale, h1.scale);
			}

			// The stroke-only bounds are saved before the arrow widens ex/ey.
			this.tx0 = this.ex0; this.ty0 = this.ey0;
			this.tx1 = this.ex1; this.ty1 = this.ey1;

			// The arrow tip sits at the end knot and its direction follows the end tangent; the
			// wing points are also added to the bounds.
			if(!this.settings.mode.loop && this.settings.arrowSize > 0) {
				Handle h = this.handles.get(this.handles.size() - 1);
				Vec2D dir = h.offset.normalized();

				this.arrowPoints.add(h.location
					.maded(dir, -this.settings.arrowSize)
					.madored(dir, -this.settings.arrowSize));
				this.arrowPoints.add(h.location);
				this.arrowPoints.add(h.location
					.maded(dir, -this.settings.arrowSize)
					.madored(dir, this.settings.arrowSize));
				for(Vec2D p : this.arrowPoints) {
					this.ex0 = Math.min(this.ex0, p.x); this.ey0 = Math.min(this.ey0, p.y);
					this.ex1 = Math.max(this.ex1, p.x); this.ey1 = Math.max(this.ey1, p.y);
				}
			}

			Tex strokeTexture = this.canvas.getStrokeTexture1();
			this.canvas.draw(strokeTexture, tf -> {
				this.gl.glClearColor(0, 0, 0, 0);
				this.gl.glClear(GL.GL_COLOR_BUFFER_BIT);

				this.gl.glEnable(GL.GL_BLEND);
				// MAX blending keeps the highest coverage where segments overlap or the arrow
				// meets the line, so the mask never sums above a single stroke.
				this.gl.glBlendEquation(GL2GL3.GL_MAX);
				this.gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE);

				// Thin, aliased strokes use pixel lines; everything else uses round brushes sized
				// per point by radius().
				drawLine(tf, this.curvePoints, loop,
					this.settings.antialiasing || !isThin()? this::radius : null);

				if(!this.arrowPoints.isEmpty()) {
					// The arrow is drawn at the constant width of the last curve point.
					drawLine(tf, this.arrowPoints, false,
						this.settings.antialiasing || this.settings.size >= 1.5 && radius(this.curvePoints.size() - 1) >= 0.75?
						i -> radius(this.curvePoints.size() - 1) : null);
				}
			}, null);

			Rectangle bounds = new Rectangle(this.data.offset.x, this.data.offset.y,
				this.data.tex.width, this.data.tex.height);
			// Second pass: the stroke mask, read through its alpha channel, is blended into the
			// layer region by the blend mode for the mouse button.
			this.data.getLayer().draw(tf -> {
				TexSwizzle oldSwizzle = strokeTexture.getSwizzle();
				strokeTexture.setSwizzle(TexSwizzle.ALPHA);

				BlendModeID bm = this.mouseButton == 1? this.settings.lmbBM : this.settings.rmbBM;
				ShaderProgram blend = bm.getProgram(this.workspace.shaders);

				Vec2D start = this.handles.get(0).location;
				Vec2D end = this.handles.get(this.handles.size() - 1).location;

				Vec2D dir = end.subbed(start);
				double l = dir.sqLen();
				float[] c0;
				if(l > 0.0001) {
					// The start colour is the secondary one only for a gradient in non-loop mode
					// and only when start and end are further apart than 0.01.
					c0 = this.settings.gradient && !this.settings.mode.loop?
					this.altColor : this.color;
					dir = dir.multd(1.0 / Math.sqrt(l));
				} else {
					c0 = this.color;
					dir = Vec2D.X;
				}
				// The strip reaches stroke-texture width + height beyond both ends and both sides,
				// enough to cover the whole texture in any direction.
				double safe = strokeTexture.width + strokeTexture.height;

				AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
				AttribBuilder2F texCoord1 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_1);
				AttribBuilder3F vColor = new AttribBuilder3F(VertexAttribute.COLOR);
				ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP,
					new AttribBuilder[] {texCoord0, texCoord1, vColor});

				vColor.set(c0, 0);
				vertex(texCoord0, texCoord1, rectBuilder, start.maded(dir, -safe).madored(dir, -safe));
				vertex(texCoord0, texCoord1, rectBuilder, start.maded(dir, -safe).madored(dir, safe));
				vertex(texCoord0, texCoord1, rectBuilder, start.madored(dir, -safe));
				vertex(texCoord0, texCoord1, rectBuilder, start.madored(dir, safe));

				if(l > 0.0001) {
					// interpolate in squared (approximately linear) colour space
					double r0 = Trig.sq(c0[0]);
					double g0 = Trig.sq(c0[1]);
					double b0 = Trig.sq(c0[2]);
					double r1 = Trig.sq(this.color[0]);
					double g1 = Trig.sq(this.color[1]);
					double b1 = Trig.sq(this.color[2]);

					// One band per step of about 2.83 units of length (l is squared): a 100-unit
					// stroke has l = 10000 and gives n = 1 + 35 = 36 bands, sampled at band
					// centres (i + 0.5) / n.
					int n = (int)(1 + Math.sqrt(l / 8.0));

					for(int i = 0; i < n; ++i) {
						float f = (float)((i + 0.5) / n);
						Vec2D mid = start.lerped(end, f);
						// Squaring before the lerp and taking the square root after makes the
						// midway point of black and white sqrt(0.5), about 0.71, and not 0.5.
						vColor.set(
							(float)Math.sqrt(Lerp.lerp(r0, r1, f)),
							(float)Math.sqrt(Lerp.lerp(g0, g1, f)),
							(float)Math.sqrt(Lerp.lerp(b0, b1, f)));
						vertex(texCoord0, texCoord1, rectBuilder, mid.madored(dir, -safe));
						vertex(texCoord0, texCoord1, rectBuilder, mid.madored(dir, safe));
					}
				}

				vColor.set(this.color, 0);
				vertex(texCoord0, texCoord1, rectBuilder, end.madored(dir, -safe));
				vertex(texCoord0, texCoord1, rectBuilder, end.madored(dir, safe));
				vertex(texCoord0, texCoord1, rectBuilder, end.maded(dir, safe).madored(dir, -safe));
				vertex(texCoord0, texCoord1, rectBuilder, end.maded(dir, safe).madored(dir, safe));

				rectBuilder.render(blend, tf,
					ShaderSampler.SRC.binding(strokeTexture),
					ShaderSampler.DST.binding(this.data.tex));

				// The swizzle is restored because the stroke texture belongs to the canvas and may
				// be used with other swizzles.
				strokeTexture.setSwizzle(oldSwizzle);
			}, bounds);

			this.valid = true;
		}
	}

	/**
	 * A null radiusFunc selects hard pixel lines in the opacity colour; otherwise round brush
	 * lines clipped to the selection rectangle and mask; the VAO is built for this one draw and
	 * disposed at once.
	 */
	private void drawLine(final Transform2D tf, final ArrayList<Vec2D> points, final boolean loop, final IntToDoubleFunction radiusFunc) {
		if(radiusFunc == null) {
			ShaderProgram shader = this.workspace.shaders.get("transform2DTex2D.vert:color.frag");
			VertexArrayObject vao = PixelLines.build(this.gl, BufferUsage.STREAM_DRAW, points, loop);
			vao.render(shader, tf, VertexAttribute.COLOR.float4(settings.opacity, settings.opacity, settings.opacity, settings.opacity));
			vao.dispose();
		} else {
			ShaderProgram shader = this.workspace.shaders.get("tool/circleBrush.vert:tool/circleBrush.frag");
			VertexArrayObject vao = RoundedLines.build(this.gl, BufferUsage.STREAM_DRAW, points, loop, radiusFunc,
				this.settings.antialiasing, this.settings.softness);

			vao.render(shader, tf,
				ShaderUniform.float3("strokeColor", 1, 1, 1),
				ShaderUniform.float2("softnessAntialias", this.settings.softness, this.settings.antialiasing? 1 : 0),
				ShaderUniform.float2("strokeOpacity", this.settings.opacity, 0),
				ShaderUniform.float4("selectionRect",
					this.canvas.selection.getX(), this.canvas.selection.getY(),
					this.canvas.selection.getWidth(), this.canvas.selection.getHeight()),
				ShaderSampler.ALPHA.binding(this.canvas.selection.getMaskTexture()));
			vao.dispose();
		}
	}

	/**
	 * Adds one vertex with texCoord0 in whole-canvas units and texCoord1 in layer-data units; on a
	 * 200-wide canvas x = 50 gives texCoord0.x = 0.25.
	 */
	protected void vertex(final AttribBuilder2F texCoord0, final AttribBuilder2F texCoord1,
		final ModelBuilder2F rectBuilder, final Vec2D vertex) {
		float x = vertex.xf();
		float y = vertex.yf();
		texCoord0.set(x / this.canvas.getWidth(), y / this.canvas.getHeight());
		texCoord1.set((x - this.data.offset.x) / this.data.tex.width,
			(y - this.data.offset.y) / this.data.tex.height);
		rectBuilder.vertex(x, y);
	}

	/**
	 * Linearly blends the two knot scales over the points from start to the end of the list, so
	 * the segment's first point gets s0 and its last gets s1.
	 */
	protected void genScales(final int start, final float s0, final float s1) {
		for(int j = start; j < this.curvePoints.size(); ++j) {
			float f = (float)(j - start) / (this.curvePoints.size() - 1 - start);
			this.curveScale.add(s0 * (1 - f) + s1 * f);
		}
	}

	/**
	 * True when size is below 1.5 or no point reaches radius 0.75, meaning scale * (size - 1)
	 * stays under 0.5 everywhere.
	 */
	protected boolean isThin() {
		if(this.settings.size < 1.5) return true;
		for(int i = 0; i < this.curvePoints.size(); ++i) if(radius(i) >= 0.75) return false;
		return true;
	}

	@Override
	public String getName() {
		return this.settings.mode.friendlyName;
	}

	@Override
	public String testEnablement(final StandardAction action, final String defaultMessage) {
		if(!isActive()) return defaultMessage;
		if(action == StandardAction.UNDO) return this.undo.canUndo()? null : "Nothing to undo for " + this;
		else if(action == StandardAction.REDO) return this.undo.canRedo()? null : "Nothing to redo for " + this;
		return defaultMessage;
	}

	@Override
	public boolean handle(final StandardAction action) {
		boolean r = false;
		// The result is true only when the private undo manager actually ran a step.
		if(action == StandardAction.UNDO) r = this.undo.undo() != null;
		else if(action == StandardAction.REDO) r = this.undo.redo() != null;
		return r;
	}

	@Override
	public boolean appliesTo(final int layerIndex) {
		return false;
	}

	@Override
	public void preview(final CanvasCompositor compositor,
		final Transform2D transform, final Tex dst, final float dtx1, final float dty1,
		final int layerIndex) {
	}

	/**
	 * Handle overlays are drawn only once the first drag is over and while the edit is active.
	 */
	@Override
	public boolean appliesToSelection() {
		if(this.phase == Phase.DRAG || !isActive()) return false;
		return true;
	}

	/**
	 * Draws the selection, then each handle's tangent lines and three octagons (knot and both
	 * control points) in canvas coordinates.
	 */
	@Override
	public void previewSelection(final Transform2D transform, final double angle, final int zoom) {
		CanvasGUI.renderSelection(this.canvas, transform.clone(), zoom);
		transform.ortho(0, 0, this.canvas.getWidth(), this.canvas.getHeight(), false);
		ShaderProgram shader = this.workspace.shaders.get("transform2DTex2D.vert:white.frag");
		ModelBuilder2F lineBuilder = new ModelBuilder2F(PrimitiveType.LINE_STRIP);

		// A radius of 5 skin-scaled screen units turned into canvas units at the current zoom.
		double r = 5 * this.workspace.skin.getScale() / CanvasGUI.getScale(zoom);

		for(Handle h : this.handles) {
			double l = h.offset.len();
			// The tangent lines are cut back by r at both ends so they stop at the circles, and
			// are skipped when too short to show between them.
			if(l > 2 * r) {
				double d0 = r / l;
				double d1 = (l - r) / l;
				lineBuilder.vertex(h.location.maded(h.offset, -d0));
				lineBuilder.vertex(h.location.maded(h.offset, -d1));
				lineBuilder.slice();
				lineBuilder.vertex(h.location.maded(h.offset, d0));
				lineBuilder.vertex(h.location.maded(h.offset, d1));
				lineBuilder.slice();
			}
			final int N = 8;
			// Nine vertices for eight sides, the last one repeating the first so the octagon
			// closes.
			for(int i = 0; i <= N; ++i) {
				double a = 2 * Math.PI * i / N;
				double dx = r * Math.cos(a);
				double dy = -r * Math.sin(a);
				lineBuilder.vertex(h.location.added(dx, dy));
			}
			lineBuilder.slice();
			for(int i = 0; i <= N; ++i) {
				double a = 2 * Math.PI * i / N;
				double dx = r * Math.cos(a);
				double dy = -r * Math.sin(a);
				lineBuilder.vertex(h.location.subbed(h.offset).added(dx, dy));
			}
			lineBuilder.slice();
			for(int i = 0; i <= N; ++i) {
				double a = 2 * Math.PI * i / N;
				double dx = r * Math.cos(a);
				double dy = -r * Math.sin(a);
				lineBuilder.vertex(h.location.added(h.offset).added(dx, dy));
			}
			lineBuilder.slice();
		}

		this.gl.glLineWidth(2);
		lineBuilder.render(shader, transform);
		this.gl.glLineWidth(1);
	}

	@Override
	public boolean showEditOptions() {
		// Options are hidden only while the first segment is being dragged.
		if(isActive() && this.phase == Phase.DRAG) return false;
		return true;
	}

	@Override
	public HComponent createEditOptions(final BastardGUI gui) {
		HRoot root = gui.root;
		HSizedGrid grid = new HSizedGrid(root, 3, this.tool.getOptionsHeight() + 1);
		grid.xWeights[1] = 1;
		int y = 0;

		grid.add(new HText(root, "Colour"), 0, y);
		HHBox colorBox = new HHBox(root);
		colorBox.setInsets(0);
		colorBox.add(new HColorField(root, this.workspace, true) {

			@Override
			protected void setValue(final float[] rgb) {
				RGB.set(BezierEdit.this.color, rgb, 0);
				BezierEdit.this.valid = false;
				BezierEdit.this.validate();
			}

			@Override
			protected float[] getValue() {
				return BezierEdit.this.color;
			}
		});
		if(!this.settings.mode.loop) colorBox.add(new HColorField(root, this.workspace, true) {

			@Override
			public String getDescription() {
				return "Secondary colour, only used in gradient mode";
			}

			@Override
			public boolean isEnabled() {
				// The secondary colour field is shown for every non-loop mode but enabled only
				// when gradient is on.
				return BezierEdit.this.settings.gradient;
			}

			@Override
			protected void setValue(final float[] rgb) {
				RGB.set(BezierEdit.this.altColor, rgb, 0);
				BezierEdit.this.valid = false;
				BezierEdit.this.validate();
			}

			@Override
			protected float[] getValue() {
				return BezierEdit.this.altColor;
			}
		});

		grid.add(colorBox, 1, y, 2, 1);
		++y;

		y = this.tool.createOptions(gui, grid, y, this.settings, this);

		return grid;
	}

	/**
	 * Forces a full rebuild after settings change outside update().
	 */
	public void revalidate() {
		this.valid = false;
		validate();
	}

	@Override
	public void deactivate() {
		// One or fewer handles is what is left after the right-click abort in P2P, so the edit is
		// cancelled and not kept.
		if(this.handles.size() <= 1) {
			this.undoMan.cancel(this);
		} else {
			validate();
			// The downloaded region is the stroke box grown by 257 units on every side, clipped to
			// the visible layer and, when there is a selection, to its bounds.
			double e = 257;
			int x0 = (int)Math.floor(this.tx0 - e);
			int y0 = (int)Math.floor(this.ty0 - e);
			int x1 = (int)Math.ceil(this.tx1 + e);
			int y1 = (int)Math.ceil(this.ty1 + e);
			Rectangle transferRect = new Rectangle(x0, y0, x1 - x0, y1 - y0);
			Rectangle.intersect(this.data.getLayer().getVisibleBounds(), transferRect, transferRect);
			if(!this.canvas.selection.isEmpty()) {
				Rectangle.intersect(this.canvas.selection.getSelectedBounds(), transferRect, transferRect);
			}
			this.data.download(transferRect);
		}
	}

	@Override
	public void flush(final UndoDirection cause) {
		validate();
		// The maximum radius is 0.5 + (size - 1) / 2 = size / 2, so a margin of 1 + size / 2
		// covers the full stroke width: size 9 gives radius 4.5 and margin 5.5.
		double e = 1 + this.settings.size / 2.0;
		int x0 = (int)Math.floor(this.ex0 - e);
		int y0 = (int)Math.floor(this.ey0 - e);
		int x1 = (int)Math.ceil(this.ex1 + e);
		int y1 = (int)Math.ceil(this.ey1 + e);
		Rectangle editRect = new Rectangle(x0, y0, x1 - x0, y1 - y0);
		Rectangle.intersect(this.data.getLayer().getVisibleBounds(), editRect, editRect);
		if(!this.canvas.selection.isEmpty()) {
			Rectangle.intersect(this.canvas.selection.getSelectedBounds(), editRect, editRect);
		}
		this.data.flush(cause, editRect);
	}

	@Override
	public void undo() throws CannotUndoException {
		// Undo puts back the layer pixels captured by data; redo re-renders from the handles,
		// which this edit still holds.
		this.data.validateUndo();
		this.data.restore();
	}

	@Override
	public void redo() {
		this.data.validateRedo();
		revalidate();
	}

	@Override
	public void close() {
		validate();
	}

	@Override
	public void cancel() {
		this.data.restore();
	}

	/**
	 * Width at curve point i: scale 0 gives 0.5 and scale 1 gives size / 2.
	 */
	public double radius(final int i) {
		double df = this.curveScale.data[i];
		return 0.5 + df * (this.settings.size - 1) * 0.5;
	}

	@Override
	public Class<? extends BezierTool> getToolType() {
		return this.tool.getClass();
	}

	/**
	 * Copies another tool slot's settings but keeps this edit's mode, since the phase and handle
	 * rules here were chosen from it.
	 */
	@Override
	public void copyFrom(final ToolManager man, final int index) {
		BezierTool.Mode mode = this.settings.mode;
		this.settings.copyFrom(man.getTool(getToolType(), index).settings);
		this.settings.mode = mode;
		revalidate();
	}

	@Override
	public void copyTo(final ToolManager man, final int index) {
		man.getTool(getToolType(), index).settings.copyFrom(this.settings);
	}

}
