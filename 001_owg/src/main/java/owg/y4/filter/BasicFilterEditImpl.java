package owg.y4.filter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shaderparam.ShaderParameter;
import owg.gl.shapes.Rectangles;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.form.FieldEditor;
import owg.y4.gui.bastard.form.PDefault;
import owg.y4.gui.bastard.form.PName;
import owg.y4.undo.GPUMultiLayerEdit;
import owg.y4.undo.MultiLayerEdit;

/**
 * Redraws each targeted layer through a {@link BasicFilterImpl}'s shader program. Every settings
 * field of the filter (public, non-static, non-transient, declared below BasicFilterImpl) is passed
 * as a uniform of the same name: float as float, int as int, boolean as int 0/1, enum as its
 * ordinal, float[] of length 2 to 4 as a vector and any other float[] as a float array. The layer
 * copy is bound to colorTex (texCoord0) and the selection mask to alphaTex (texCoord1).
 */
public class BasicFilterEditImpl extends GPUMultiLayerEdit implements FilterEdit {
  protected final BasicFilterImpl originalSettings;
  /** The working copy that the options change. */
  protected BasicFilterImpl currentSettings;
  protected final ShaderProgram shader;

  public BasicFilterEditImpl(final Canvas canvas, final BasicFilterImpl filter) {
    super(canvas);
    this.originalSettings = filter;
    this.currentSettings = filter.clone(filter.getClass());
    this.shader = this.workspace.shaders.get(filter.shaders);
  }

  @Override
  public String getName() {
    return this.originalSettings.getName();
  }

  @Override
  public MultiLayerEdit.MultiLayerEditSettings getSettings() {
    return this.currentSettings;
  }

  @Override
  public void settingsChanged() {
    // Restore first, so the filter is not applied on top of its previous result.
    restore();
    apply();
    this.originalSettings.copyFrom(this.currentSettings);
  }

  /** The settings fields of a basic filter type, those of superclasses first. */
  protected static List<Field> getSettingsFields(final Class<?> type) {
    final List<Field> fields = type == BasicFilterImpl.class ? new ArrayList<>() : getSettingsFields(type.getSuperclass());
    for (final Field field : type.getDeclaredFields()) {
      final int mod = field.getModifiers();
      if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod)) fields.add(field);
    }
    return fields;
  }

  /** Adds one uniform per settings field, named like the field. */
  @SneakyThrows
  protected void addUniforms(final List<ShaderParameter> params) {
    for (final Field field : getSettingsFields(this.currentSettings.getClass())) {
      final String name = field.getName();
      final Object value = field.get(this.currentSettings);
      if (value instanceof Boolean) params.add(ShaderUniform.int1(name, (Boolean) value ? 1 : 0));
      else if (value instanceof Enum) params.add(ShaderUniform.int1(name, ((Enum<?>) value).ordinal()));
      else if (value instanceof Float || value instanceof Double) params.add(ShaderUniform.float1(name, ((Number) value).floatValue()));
      else if (value instanceof Number) params.add(ShaderUniform.int1(name, ((Number) value).intValue()));
      else if (value instanceof float[]) {
        final float[] v = (float[]) value;
        switch (v.length) {
          case 2: params.add(ShaderUniform.float2(name, 1, v, 0)); break;
          case 3: params.add(ShaderUniform.float3(name, 1, v, 0)); break;
          case 4: params.add(ShaderUniform.float4(name, 1, v, 0)); break;
          default: params.add(ShaderUniform.float1(name, v.length, v, 0));
        }
      }
      else throw new IllegalArgumentException("Field " + field + " cannot be passed as a uniform");
    }
  }

  @Override
  protected void apply(final int layerIndex) {
    this.canvas.layers.get(layerIndex).draw(transform -> {
      final VertexArrayObject vao = Rectangles.build(this.gl, BufferUsage.STREAM_DRAW,
          this.baseTexBounds[layerIndex], this.baseTexBounds[layerIndex].getLocation(), this.baseTex[layerIndex].size,
          this.canvas.selection.getLocation(), this.canvas.selection.getTexture().size);
      final ArrayList<ShaderParameter> params = new ArrayList<>();
      params.add(transform);
      addUniforms(params);
      params.add(ShaderSampler.COLOR.binding(this.baseTex[layerIndex]));
      params.add(ShaderSampler.ALPHA.binding(getSelectionMaskTexture(layerIndex)));
      vao.render(this.shader, params.toArray(new ShaderParameter[params.size()]));
      vao.dispose();
    }, this.baseTexBounds[layerIndex]);
  }

  /** The default a field's editor resets to: its @PDefault (a number or Vec2D), else its value in a new filter. */
  @SneakyThrows
  protected Object getDefaultValue(final Field field, final BasicFilterImpl defaults) {
    final PDefault pDefault = field.getAnnotation(PDefault.class);
    if (pDefault == null) return field.get(defaults);
    return field.getType() == Vec2D.class ? new Vec2D(pDefault.value()) : Double.valueOf(pDefault.value());
  }

  /** One row per settings field with a @PName, labelled with it, then the apply-to controls. */
  @Override
  @SneakyThrows
  public HComponent createEditOptions(final BastardGUI gui) {
    final HRoot root = gui.root;
    final List<Field> fields = new ArrayList<>();
    for (final Field field : getSettingsFields(this.currentSettings.getClass())) {
      if (field.isAnnotationPresent(PName.class)) fields.add(field);
    }
    final BasicFilterImpl defaults = this.currentSettings.getClass().getConstructor().newInstance();

    final HSizedGrid grid = new HSizedGrid(root, 2, fields.size() + 1);
    grid.xWeights[1] = 1;
    int y = 0;
    for (final Field field : fields) {
      grid.add(new HText(root, field.getAnnotation(PName.class).value()), 0, y);
      grid.add(new FieldEditor(gui, this.currentSettings, field, getDefaultValue(field, defaults)) {
        @Override
        protected void postAction() {
          settingsChanged();
        }
      }.component, 1, y++);
    }
    grid.add(createApplyToGrid(gui, this::settingsChanged), 0, y, 2, 1);
    return grid;
  }
}
