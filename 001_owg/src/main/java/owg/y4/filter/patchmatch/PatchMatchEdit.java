/*
 * Runs content-aware fill as an open undoable edit over the selected area of the active layer. On
 * creation it reads the selection mask and layer pixels, builds an Inpaint, and starts it on the
 * workspace executor. Each completed level is handed back to the workspace thread, stored as the
 * current result and drawn into the layer inside the selection bounds. Changing radius or seed
 * cancels the running task and starts a new one. Close keeps the last result, cancel and undo
 * redraw the original pixels, and redo redraws the result or recomputes it when stored data cannot
 * be read back.
 */
package owg.y4.filter.patchmatch;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.Future;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.bastardgui.HComponent;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.DataType;
import owg.gl.PrimitiveType;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.DataFormat;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.util.rethrow.Rethrow;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasCompositor;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.Layer;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.tool.ActiveEdit;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.DataEdit;
import owg.y4.undo.PreviewEdit;
import owg.y4.undo.UndoDirection;

public class PatchMatchEdit extends DataEdit<PatchMatchEdit.Data> implements ActiveEdit, FilterEdit, StandardActionHandler, PreviewEdit{

    /**
     * originalSettings is the filter object behind the menu action, and currentSettings is a clone
     * edited by the options panel; settingsChanged copies values back, so the next run of the
     * filter starts from the last values used.
     */
    protected PatchMatch originalSettings;
    protected PatchMatch currentSettings;
    protected Inpaint inpaint;
    protected final Dimension dataSize;
    /**
     * Indexed [y][x]; true where the selection byte for that pixel is nonzero.
     */
    protected boolean[][] mask;

    /**
     * Stored form of the edit: argb is the layer as read when the edit opened, and result holds
     * the kept output pixels. result is written and read with resultSize, so resultSize must
     * already hold the right size when read is called.
     */
    public class Data implements DataEdit.Data{
        int[] argb;
        int[] result;
        @Override
		public void write(DeflaterOutputStream out, byte[] buf) throws IOException, InterruptedException {
            write(out, argb, dataSize);
            write(out, result, resultSize);
        }
        @Override
		public void read(InflaterInputStream in, byte[] buf) throws IOException{
            argb = read(in, dataSize);
            result = read(in, resultSize);
        }

		/**
		 * Checks for interruption at every pixel so a long write can be stopped partway; writes
		 * width*height ints from index 0.
		 */
		public void write(DeflaterOutputStream out, int[] data, Dimension dataBounds) throws IOException, InterruptedException{

			byte[] tmp = new byte[4];
			int i = 0;
			for (int y = 0; y < dataBounds.height; y ++) for (int x = 0; x < dataBounds.width; x ++){
				if (Thread.interrupted()) throw new InterruptedException();

				// Big-endian order, so 0xFF102030 is written as the bytes FF 10 20 30.
				tmp[0] = (byte)(data[i] >> 24);
				tmp[1] = (byte)(data[i] >> 16);
				tmp[2] = (byte)(data[i] >> 8);
				tmp[3] = (byte)(data[i]);
				out.write(tmp);
				i ++;
			}
		}

		public int[] read(InflaterInputStream in, Dimension dataBounds) throws IOException{
			int[] data = new int[dataBounds.width * dataBounds.height];
			byte[] tmp = new byte[4];
			int i = 0;
			for (int y = 0; y < dataBounds.height; y ++) for (int x = 0; x < dataBounds.width; x ++){
				// A single read may return fewer bytes than asked for, so it loops until all 4
				// have arrived; a result of zero or less is taken as the end of the stream.
				for (int j = 0; j < 4;){
					int r = in.read(tmp, j, 4 - j);
					if (r <= 0) throw new EOFException("Unexpected end of file at " + i + ", " + j);
					j += r;
				}

				// Masking with 0xFF stops sign extension; without it, a byte of 0x80 would turn
				// negative and set every higher bit of the int.
				data[i] = (tmp[0] & 0xFF) << 24 | (tmp[1] & 0xFF) << 16 | (tmp[2] & 0xFF) << 8 | (tmp[3] & 0xFF);

				i ++;
			}
			return data;
		}
    }

	/**
	 * The running background inpaint; it is replaced each time processing restarts.
	 */
	protected Future<?> task = null;

    protected Dimension resultSize = null;
    /**
     * Stays -1 until the first levelComplete callback stores a result.
     */
    protected int resultLevel = -1;

    protected boolean finished = false;
    /**
     * The level of the result kept at close; the redo fallback reruns inpaint down to this level.
     */
    protected int finishLevel = -1;

    /**
     * The settings that the current task was started with, so settingsChanged can skip a restart
     * when nothing changed.
     */
    protected long cachedSeed = 0;
    protected long cachedRadius = 0;

    protected final Rectangle selectedBounds;

    protected String progressMessage = null;
    protected double progressValue = 0;

    public PatchMatchEdit(Canvas canvas, PatchMatch filter){
        super(canvas);

        originalSettings = filter;
        currentSettings = filter.clone(PatchMatch.class);


        // Captured once: all drawing and the selection preview use these bounds, even if the
        // selection changes later.
        selectedBounds = canvas.selection.getSelectedBounds();

        // Prepare input data
        dataSize = canvas.getSize();
        // fetchData must come first, because the task uses inpaint and data.argb.
        fetchData();
        initProcessing();
    }

    @Override
    public void commit(){

    }

    @Override
    protected PatchMatchEdit.Data newData() {
        return new PatchMatchEdit.Data();
    }

    @Override
    public void settingsChanged(){
        originalSettings.copyFrom(currentSettings);
        // A restart happens only when seed or radius differs from what the running task uses. The
        // seed editor calls this on every set and again on editDone, and the repeated call does
        // not restart.
        if (currentSettings.seed != cachedSeed || currentSettings.radius != cachedRadius) initProcessing();
    }

    protected void fetchData(){
        // Read selection mask
        ByteBuffer raw = ByteBuffer.allocate(dataSize.width * dataSize.height * 4);
        canvas.selection.getPixels(null, raw);

        mask = new boolean[dataSize.height][dataSize.width];
        for (int y = 0; y < dataSize.height; y ++) for (int x = 0; x < dataSize.width; x ++){
            // One byte is read per pixel, in row order.
            mask[y][x] = raw.get() != 0;
        }
        assert raw.remaining() == 0;

        // Read image
        raw.clear();
        {
            // raw.clear() resets position and limit, so the same buffer is reused for 4 bytes per
            // pixel.
            Layer layer = canvas.getActiveLayer();
            layer.getPixels(null, raw);
        }

        byte[] tmp = new byte[4];
        data.argb = new int[dataSize.width * dataSize.height];
        for (int i = 0; i < data.argb.length; i ++){
            raw.get(tmp);
            // Bytes arrive in R,G,B,A order and are repacked as ARGB: for example, 10 20 30 FF
            // becomes 0xFF102030.
            data.argb[i] = (tmp[3] & 0xFF) << 24 | (tmp[0] & 0xFF) << 16 | (tmp[1] & 0xFF) << 8 | (tmp[2] & 0xFF);
        }
        assert raw.remaining() == 0;

        // Init inpainting
        inpaint = new Inpaint(data.argb, dataSize.width, dataSize.height, mask);
    }

    protected void initProcessing(){
        // cancel(true) interrupts the previous run, but callbacks it has already queued on the
        // workspace thread can still run.
        if (task != null) task.cancel(true);
        progressMessage = null;
        progressValue = 0;

        // Start new attempt
        task = workspace.executor.submit(()->{
            try{
                // Target level 0 with a callback. The callbacks run on the worker thread, so both
                // pass their work to workspace.invoke before they touch fields or draw.
                inpaint.inpaint(currentSettings.radius, currentSettings.seed, 0, new Inpaint.Callback(){
                    protected void updateProgress(int level, int levelCount, String message, double progressEstimate){
                        double v;
                        // Levels count down from levelCount-1 to 0: with 4 levels, level 3 at
                        // estimate 0.5 gives (0+0.5)/4 = 0.125, and level 0 at 1 gives 1.
                        if (levelCount == 0) v = progressEstimate;
                        else v = (levelCount - level - 1 + progressEstimate) / levelCount;
                        // Cubing shrinks early progress, so 0.125 becomes about 0.002 while 1
                        // stays 1.
                        progressValue = Math.pow(v, 3.);
                        progressMessage = message;

                        updateGUI();
                    }

                    @Override
                    public void levelProgress(int level, int levelCount, String message, double progressEstimate){
                        workspace.invoke(()->{
                            updateProgress(level, levelCount, message, progressEstimate);
                        });
                    }

                    @Override
                    public void levelComplete(int level, int levelCount, int[] argb, int width, int height){
                        workspace.invoke(()->{
                            // After close or cancel, a callback already queued from the cancelled
                            // task must not replace the result or redraw the layer.
                            if (!finished){
                                data.result = argb;
                                resultLevel = level;
                                resultSize = new Dimension(width, height);
                                // Each level is drawn as soon as it completes, so smaller levels
                                // show first, stretched over the canvas by drawFunc.
                                canvas.getActiveLayer().draw(PatchMatchEdit.this::applyFunc, selectedBounds);
                                updateProgress(level, levelCount, "Done", 1);
                            }
                        });
                    }
                });
            }catch(InterruptedException e){
            }catch(Exception e){
                // Other failures are only printed, and the edit keeps whatever result it already
                // has.
                e.printStackTrace();
            }
        });

        // Store used settings
        cachedSeed = currentSettings.seed;
        cachedRadius = currentSettings.radius;
    }

    @Override
    public void dispose(){
        // Stops the background task before the base class releases the edit's resources.
        if (task != null) task.cancel(true);

        super.dispose();
    }

    protected void applyFunc(Transform2D tf){
        drawFunc(tf, data.result, resultSize);
    }

    protected void drawFunc(Transform2D tf, int[] pixels, Dimension size){
        // A texture sized to the given pixels is made for each draw and disposed at the end of it;
        // the packed ARGB ints are uploaded as BGRA unsigned bytes.
        Tex tmp = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.RGBA8, false, new TexSize(size.width, size.height), TexSampler.NEAREST_CLAMP, TexSwizzle.DEFAULT);
        tmp.setImage(DataFormat.BGRA, DataType.UNSIGNED_BYTE, IntBuffer.wrap(pixels));

        // The texture is stretched to the full canvas size whatever its own size, so a 100x50
        // level on a 400x200 canvas is scaled up 4 times.
        tf.scale(canvas.getWidth() * 0.5, canvas.getHeight() * 0.5);
        tf.translate(1, 1);
        canvas.man.rect.render(canvas.man.tex2D, tf, VertexAttribute.COLOR.float4(1, 1, 1, 1), ShaderSampler.COLOR.binding(tmp));

        tmp.dispose();
    }

    @Override
    public void deactivate(){
        // Closing the open edit goes through close, which sets finished; the assertion checks
        // that.
        undoMan.closeOpenEdit();
        assert finished;
    }

    @Override
    public void close(){
        // Stops the task; callbacks still queued from it are ignored once finished is set below.
        task.cancel(true);
        // No level finished yet, so the original pixels are kept as the result.
        if (data.result == null){
            data.result = data.argb;
            resultSize = dataSize;
        }
        // Recorded so the redo fallback can rebuild the same result.
        finishLevel = resultLevel;
        finished = true;
    }

    @Override
    public void cancel(){
        task.cancel(true);
        // Puts the original pixels back over the selection bounds.
        canvas.getActiveLayer().draw(tf->drawFunc(tf, data.argb, dataSize), selectedBounds);
        finished = true;
    }

    @Override
    public String getName(){
        return PatchMatch.NAME;
    }

    @Override
    public void flush(UndoDirection cause) {
        // inpaint is needed again only by the redo fallback, which rebuilds it through fetchData.
        inpaint = null; // free up some memory
        super.flush(cause);
    }

    @Override
    public void redo() {
        try{
            // Throws CannotUndoException when the stored argb and result cannot be loaded.
            validateData();
        }catch(CannotUndoException e){
            // Stored data is unavailable, so recompute the result
            System.out.println("Failed to fetch redo data for " + this + " from disk, using fallback mechanism");
            data = newData();
            // Redo follows undo, which drew data.argb back, so the layer read here holds the same
            // pixels as when the edit opened.
            fetchData();

            // Runs inpaint on this thread with no callback, stops at finishLevel and uses the
            // pixels it returns.
            try{
                // Closed before any level finished: the original pixels were kept.
                data.result = finishLevel < 0 ? data.argb : inpaint.inpaint(currentSettings.radius, currentSettings.seed, finishLevel, null);
            }catch(InterruptedException err){
                // The checked InterruptedException is passed on through Rethrow, because redo does
                // not declare it.
                Rethrow.rethrow(err);
            }
        }

        canvas.getActiveLayer().draw(this::applyFunc, selectedBounds);
    }

    @Override
    public void undo() throws CannotUndoException {
        validateData();
        // Redraws the original pixels over the selection bounds.
        canvas.getActiveLayer().draw(tf->drawFunc(tf, data.argb, dataSize), selectedBounds);
    }

	@Override
	public boolean update(CanvasGUI gui, Transform2D transform, Vec2D localMouse) {
		// Returns true only while mouse button 3 is held down.
		if (workspace.mouse.pressing(3)) return true;
		else return false;
    }

    @Override
    public boolean canUnhover(){
        return true;
    }

    @Override
    public HComponent createEditOptions(BastardGUI gui){
        HRoot root = gui.root;

        // Two columns by three rows: radius, seed, and a progress bar that spans both columns.
        HSizedGrid grid = new HSizedGrid(root, 2, 3);

        int y = 0;
        grid.add(new HText(root, "Radius"), 0, y);
        grid.add(new HNumberEditor(gui, 2., 1., "0"){
            @Override
            public void setValue(double value){
                // Clamped to 1..10, so 15 becomes 10; a restart waits for editDone.
                currentSettings.radius = Clamp.clampC((int)value, 1, 10);
            }

            @Override
            public double getValue(){
                return currentSettings.radius;
            }
            @Override
            protected void editDone(){
                settingsChanged();
            }
        }, 1, y);
        y++;
        grid.add(new HText(root, "Seed"), 0, y);
        grid.add(new HNumberEditor(gui, 0., 1., "0"){
            @Override
            public void setValue(double value){
                // The cast drops any fraction, and settingsChanged runs at once, so each new seed
                // restarts the task.
                currentSettings.seed = (long)value;
                settingsChanged();
            }

            @Override
            public double getValue(){
                return currentSettings.seed;
            }
            @Override
            protected void editDone(){
                settingsChanged();
            }
        }, 1, y);
        y++;

        grid.add(new HText(root, ""){
            {
                bgColor = skin().color("WINDOW_BG");
                fgColor = skin().color("WINDOW_FG");
                xAlign = 0.5;
            }

            @Override
            public void paint(HGraphics g){
                validate();

                // A progress of 0.25 on a 200-pixel bar fills 50 pixels.
                int dx = (int)Math.round(progressValue * bounds.width);

                g.setColor(fgColor);
                g.fillRect(0, 0, dx, bounds.height);

                g.setColor(bgColor);
                g.fillRect(dx, 0, bounds.width - dx, bounds.height);

                // The text is drawn twice with complementary clips: foreground colour over the
                // unfilled part, background colour over the filled part, so it stays readable on
                // both.
                g.setClip(dx, 0, bounds.width - dx, bounds.height);
                textState.drawText(g, insets.left, insets.top, bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom, xAlign, yAlign, fgColor, getPresentation());

                g.setClip(0, 0, dx, bounds.height);
                textState.drawText(g, insets.left, insets.top, bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom, xAlign, yAlign, bgColor, getPresentation());
            }
            @Override
            public String getText(){
                return progressMessage;
            }
        }, 0, y, 2, 1);

        return grid;
    }

    @Override
    public boolean showEditOptions(){
        return true;
    }

    @Override
    public boolean alwaysShowCloseButton(){
        return true;
    }

    @Override
    public String testEnablement(StandardAction action, String defaultMessage) {
        // Undo, cancel and confirm stay enabled for as long as this edit is open.
        if (action == StandardAction.UNDO || action == StandardAction.CANCEL) return null;
        else if (action == StandardAction.CONFIRM) return null;
        else return defaultMessage;
    }

    @Override
    public boolean handle(StandardAction action) {
        if (action == StandardAction.UNDO || action == StandardAction.CANCEL){
            // Undo and cancel both go through undoMan.cancel.
            undoMan.cancel(this);
            return true;
        }else if (action == StandardAction.CONFIRM){
            undoMan.closeOpenEdit();
            return true;
        }else return false;
    }

    @Override
    public boolean appliesTo(int layerIndex){
        // No per-layer preview, so preview is left empty; the visible feedback comes from
        // previewSelection and from drawing into the layer.
        return false;
    }

    @Override
    public void preview(CanvasCompositor compositor, Transform2D transform, Tex dst, float dtx1, float dty1, int layerIndex){
    }

    @Override
    public boolean appliesToSelection(){
        return true;
    }
    @Override
    public void previewSelection(Transform2D transform, double angle, int zoom){
        // Sets canvas pixel coordinates for the border and the darkening.
        transform.ortho(0, 0, canvas.getWidth(), canvas.getHeight(), false);

        // Selection border
        {
            ShaderProgram white = workspace.shaders.get("transform2DTex2D.vert:white.frag");
            // Four corners of selectedBounds joined as a closed loop.
            ModelBuilder2F lineBuilder = new ModelBuilder2F(PrimitiveType.LINE_LOOP, 4);
            lineBuilder.vertex(selectedBounds.x + selectedBounds.width, selectedBounds.y);
            lineBuilder.vertex(selectedBounds.x, selectedBounds.y);
            lineBuilder.vertex(selectedBounds.x, selectedBounds.y + selectedBounds.height);
            lineBuilder.vertex(selectedBounds.x + selectedBounds.width, selectedBounds.y + selectedBounds.height);
            // The 2-pixel line width is set back to 1 after rendering.
            gl.glLineWidth(2);
            lineBuilder.render(white, transform);
            gl.glLineWidth(1);
        }

        // Darken unselected area
        {
            ShaderProgram color = workspace.shaders.get("transform2DTex2D.vert:color.frag");
            // Room for 16 vertices: four strips of 4, separated by slice.
            ModelBuilder2F letterbox = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, 4 * 4);
            // For bounds x=10, y=20, w=30, h=40 on a 100x100 canvas, the strips cover rows 0..20
            // at full width, columns 0..10 and 40..100 in rows 20..60, and rows 60..100 at full
            // width.
            double y0 = 0, y1 = selectedBounds.y, y2 = selectedBounds.y + selectedBounds.height, y3 = canvas.getHeight();
            letterbox.vertex(0, y0);
            letterbox.vertex(canvas.getWidth(), y0);
            letterbox.vertex(0, y1);
            letterbox.vertex(canvas.getWidth(), y1);
            letterbox.slice();
            letterbox.vertex(0, y1);
            letterbox.vertex(selectedBounds.x, y1);
            letterbox.vertex(0, y2);
            letterbox.vertex(selectedBounds.x, y2);
            letterbox.slice();
            letterbox.vertex(selectedBounds.x + selectedBounds.width, y1);
            letterbox.vertex(canvas.getWidth(), y1);
            letterbox.vertex(selectedBounds.x + selectedBounds.width, y2);
            letterbox.vertex(canvas.getWidth(), y2);
            letterbox.slice();
            letterbox.vertex(0, y2);
            letterbox.vertex(canvas.getWidth(), y2);
            letterbox.vertex(0, y3);
            letterbox.vertex(canvas.getWidth(), y3);
            letterbox.slice();
            // Every strip is drawn in colour 0.125 on each channel with alpha 0.
            float inv = 0.125f;
            letterbox.render(color, transform, VertexAttribute.COLOR.float4(inv, inv, inv, 0));
        }
    }
}
