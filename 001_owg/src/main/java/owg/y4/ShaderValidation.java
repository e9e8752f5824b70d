/*
 * Small GL3 window that walks the application's shaders directory, compiles its .vert, .glsl and
 * .frag files, and then links each fragment shader to test it. init pushes the root directory onto
 * a stack and starts an animator. Each display call then does one step: expand one directory,
 * compile one file, or, once the stack is empty, link one fragment shader against its listed
 * dependencies. The label shows progress and the canvas brightens as the stack drains. A failure
 * stops the animator and enables OK.
 */
package owg.y4;

import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.Animator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import owg.gl.shader.Shaders;
import owg.util.applicationdirectory.ApplicationDirectoryFinder;
import owg.util.easygridlayout.EasyGridLayout;
import owg.util.fileextensions.FileExtensions;
import owg.util.pair.Pair;

public class ShaderValidation implements GLEventListener {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(ShaderValidation::new);
	}

	GLCanvas c;
	JLabel lab;
	JButton ok;
	Animator anim;

	/**
	 * Compiled .vert and .glsl shaders, keyed by their path relative to the shaders directory with
	 * '/' separators; .frag files name their link dependencies by these keys.
	 */
	HashMap<String, Integer> vertexAndUtilShaders;
	ArrayList<FragShader> fragShaders;
	/**
	 * Files and directories still to visit, each paired with its relative path; max is the largest
	 * size the stack has reached and is the denominator of the progress colour.
	 */
	Stack<Pair<File, String>> pending;
	int max;

	public ShaderValidation() {
		JFrame f = new JFrame();
		JPanel p = new JPanel();
		f.add(p);
		p.setLayout(new EasyGridLayout(new double[]{1,}, new double[]{}));

		GLProfile prof = GLProfile.get("GL3");
		GLCapabilities caps = new GLCapabilities(prof);
		c = new GLCanvas(caps);
		c.addGLEventListener(this);
		c.setPreferredSize(new Dimension(480, 64));
		p.add(c, new Point(0, 0));

		lab = new JLabel(" ");
		p.add(lab, new Point(0, 1));

		ok = new JButton("OK");
		ok.addActionListener(a -> {
			f.dispose();
		});
		p.add(ok, new Point(0, 2));
		ok.setEnabled(false);

		f.pack();
		f.setLocationRelativeTo(null);
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.setVisible(true);
	}

	static class FragShader {
		String relativeName;
		/**
		 * Relative names taken from //testLink lines and looked up in vertexAndUtilShaders at link
		 * time.
		 */
		ArrayList<String> dependencies = new ArrayList<>();
		int shader;
	}

	@Override
	public void init(GLAutoDrawable drawable) {
		File dir = ApplicationDirectoryFinder.findApplicationDirectory(getClass());
		anim = new Animator(c);
		anim.setRunAsFastAsPossible(true);
		vertexAndUtilShaders = new HashMap<>();
		fragShaders = new ArrayList<>();
		pending = new Stack<>();
		pending.push(new Pair<>(new File(dir, "shaders"), ""));
		max = 1;
		anim.start();
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {
		GL3 gl = drawable.getGL().getGL3();
		for(Integer shader: vertexAndUtilShaders.values()) {
			gl.glDeleteShader(shader);
		}
		anim.stop();
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		GL3 gl = drawable.getGL().getGL3();

		// Once fail or the finish branch has stopped the animator, any later display call skips
		// the work and only repaints the progress colour.
		if(anim.isAnimating()) {
			if(pending.isEmpty()) {
				if(fragShaders.isEmpty()) {
					SwingUtilities.invokeLater(() -> {
						lab.setText("No errors");
						ok.setEnabled(true);
					});
					anim.stop();
				} else {
					// Linking waits until the stack is empty, so every .vert and .glsl file has
					// been compiled first; fragment shaders are taken from the end of the list.
					FragShader f = fragShaders.remove(fragShaders.size() - 1);
					try {
						// The fragment shader takes the last slot, after its dependencies in
						// listed order; for example, two dependencies give a three-element array
						// with f.shader at index 2.
						int[] shaders = new int[f.dependencies.size() + 1];
						shaders[f.dependencies.size()] = f.shader;
						for(int i = 0; i < f.dependencies.size(); i++) {
							String dep = f.dependencies.get(i);
							Integer shader = vertexAndUtilShaders.get(dep);
							if(shader == null) throw new IOException("Missing dependency \"" + dep + "\" for fragment shader: " + f.relativeName);
							shaders[i] = shader;
						}
						int program = Shaders.link(gl, shaders);
						// Only the fragment shader and the test program are deleted here; the
						// shared dependency shaders stay until dispose.
						gl.glDeleteShader(f.shader);
						gl.glDeleteProgram(program);
						update("" + f.relativeName);
					} catch(IOException | GLException e) {
						gl.glDeleteShader(f.shader);
						fail("Link: " + f.relativeName);
						e.printStackTrace();
					}
				}
			} else {
				Pair<File, String> p = pending.pop();
				if(p.a.isDirectory()) {
					// The root has an empty relative path, so its children are named without a
					// leading slash.
					String rel; if(p.b.isEmpty()) rel = ""; else rel = p.b + "/";
					File[] files = p.a.listFiles();
					// listFiles returns null on an I/O error; the error is reported, and the empty
					// array lets the step finish normally.
					if(files == null) {
						fail("listFiles: " + p.a);
						files = new File[0];
					}
					for(File file: files) {
						pending.push(new Pair<>(file, rel + file.getName()));
					}
					// For example, a root holding 5 entries sets max to 5; as entries are popped,
					// 1 - size/max rises from 0 toward 1.
					max = Math.max(max, pending.size());
				} else {
					try {
						if(FileExtensions.hasFileExtension(p.b, "vert")) {
							int shader = Shaders.compile(gl, GL3.GL_VERTEX_SHADER, p.a);
							vertexAndUtilShaders.put(p.b, shader);
						} else if(FileExtensions.hasFileExtension(p.b, "glsl")) {
							int shader = Shaders.compile(gl, GL3.GL_FRAGMENT_SHADER, p.a);
							vertexAndUtilShaders.put(p.b, shader);
						} else if(FileExtensions.hasFileExtension(p.b, "frag")) {
							FragShader f = new FragShader();
							f.relativeName = p.b;
							List<String> lines = Files.readAllLines(p.a.toPath());
							// Each line is followed by its own newline element, so the compiled
							// source keeps its line breaks.
							String[] source = new String[lines.size() * 2];
							for(int i = 0; i < lines.size(); i++) {
								String line = lines.get(i);
								if(line.startsWith("//testLink ")) {
									// substring(10) drops "//testLink" and trim removes the space,
									// so "//testLink a/b.vert" yields "a/b.vert".
									f.dependencies.add(line.substring(10).trim());
								}
								source[i*2] = line;
								source[i*2+1] = "\n";
							}
							// A shader without any //testLink line is linked against the top-level
							// key transform2DTex2D.vert.
							if(f.dependencies.isEmpty()) f.dependencies.add("transform2DTex2D.vert");
							f.shader = Shaders.compile(gl, GL3.GL_FRAGMENT_SHADER, source);
							fragShaders.add(f);
						}
						update("" + p.b);
					} catch(IOException | GLException e) {
						fail("Compile: " + p.a);
						e.printStackTrace();
					}
				}
			}
		}

		// With max 8 and 2 entries pending, f is 0.75 and the clear colour becomes (0.375, 0.5625,
		// 0.5625).
		float f = 1f - (float) pending.size() / max;
		gl.glClearColor(0.5f * f, 0.75f * f, 0.75f * f, 1);
		gl.glClear(GL3.GL_COLOR_BUFFER_BIT);
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {}

	public void update(String message) {
		SwingUtilities.invokeLater(() -> {
			lab.setText(message);
		});
	}

	/**
	 * Validation halts at the first failure; the label and button changes run on the Swing thread,
	 * while the animator is stopped on the calling thread.
	 */
	public void fail(String message) {
		System.err.println(message);
		SwingUtilities.invokeLater(() -> {
			lab.setForeground(Color.RED);
			lab.setText(message);
			ok.setEnabled(true);
		});
		anim.stop();
	}

}
