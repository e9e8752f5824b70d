/*
 * Parses the parameter line of a brush pipe, a leading brush count followed by
 * whitespace-separated keyword:value fragments, into fields that GIH reads while painting.
 * Placement turns the step setting into a spacing value. Selector maps stroke inputs (noise, stamp
 * count, angle, pressure, velocity, tilt) to a position within one dimension's rank. Unknown
 * placement or selector names fall back to DEFAULT with a message on standard error, and unknown
 * fragments are reported and skipped.
 */
package owg.y4.paintbrush;

import java.util.Locale;

import owg.util.emptyarray.Empty;
import owg.util.math.Clamp;
import owg.util.math.Modulo;
import owg.util.math.Vector3D;

public class GimpBrushPipeParameters {
	/**
	 * Number of GBR images that follow the parameter line; parsing rejects zero or negative
	 * counts.
	 */
	public int numBrushes;  
	public int ncells;
	public int cellwidth;
	public int cellheight;
	public int step;
	
	/**
	 * Number of selection dimensions; ranks and sel hold one entry per dimension, and
	 * GIH.getTexture combines their selections as a mixed-radix index into the brushes.
	 */
	public int dim;          
	public int cols; 
	public int rows; 
	public int[] ranks;   
	
	public Placement placement;
	
	public Selector[] sel;
	
	public enum Placement {
		DEFAULT {
			@Override
			public float getStep(GIH gih, int s) {
				// Step is a percentage: step 100 gives 1.0 and step 25 gives 0.25.
				return gih.params.step / 100f;
			}
		},
		CONSTANT {
			@Override
			public float getStep(GIH gih, int s) {
				// Uses the first brush's own spacing and ignores the pipe's step.
				return gih.brushes[0].getStep(s);
			}
		},
		RANDOM {
			@Override
			public float getStep(GIH gih, int s) {
				// Same percentage as DEFAULT, scaled by the noise value for stroke step s.
				return Brush.intNoise(s) * gih.params.step / 100f;
			}
		};
		
		public abstract float getStep(GIH gih, int s);
		
		protected static Placement[] VALUES = values();
		/**
		 * Lowercase names let keywords match as they appear in the parameter line, e.g. "random";
		 * matching is exact, so "Random" is not recognized.
		 */
		protected static String[] NAMES = new String[VALUES.length];
		static {
			for (int i = 0; i < VALUES.length; i++)
				NAMES[i] = VALUES[i].name().toLowerCase(Locale.ENGLISH);
		}
		/**
		 * name only appears in the warning, and an unrecognized value yields DEFAULT instead of
		 * failing.
		 */
		public static Placement get(String name, String value) {
			for (int i = 0; i < VALUES.length; i++)
				if (value.equals(NAMES[i]))
					return VALUES[i];
			System.err.println(new StringBuilder()
					.append("Unrecognized ").append(Placement.class.getSimpleName()).append(" in \"").append(name).append("\": ").append(value)
				);
			return DEFAULT;
		}
	}
	
	public enum Selector {
		DEFAULT {
			@Override
			public int select(GIH gih, int dimension, Vector3D mouse, float[] tt, double velocity, double angle, int n, int s) {
				return 0;
			}
		},
		RANDOM {
			@Override
			public int select(GIH gih, int dimension, Vector3D mouse, float[] tt, double velocity, double angle, int n, int s) {
				// Scales the rank by the stroke-step noise and truncates toward zero.
				return (int)(gih.params.ranks[dimension] * Brush.intNoise(s));
			}
		},
		INCREMENTAL {
			@Override
			public int select(GIH gih, int dimension, Vector3D mouse, float[] tt, double velocity, double angle, int n, int s) {
				// Steps through the dimension as the stamp count n grows, reduced by Modulo.mod
				// against the rank.
				return Modulo.mod(n, gih.params.ranks[dimension]);
			}
		},
		ANGULAR {
			@Override
			public int select(GIH gih, int dimension, Vector3D mouse, float[] tt, double velocity, double angle, int n, int s) {
				// The angle is shifted by 90 degrees and scaled to the rank: rank 8 and angle 0
				// give round(8*90/360) = 2.
				return Modulo.mod((int)Math.round(gih.params.ranks[dimension] * (90.0 - angle) / 360.0), gih.params.ranks[dimension]);
			}
		},
		PRESSURE {
			@Override
			public int select(GIH gih, int dimension, Vector3D mouse, float[] tt, double velocity, double angle, int n, int s) {
				// Pressure comes from mouse.z(): rank 4 and z 0.6 give (int)2.4 = 2 before
				// clamping.
				return Clamp.clampH((int)(gih.params.ranks[dimension] * mouse.z()), 0, gih.params.ranks[dimension]);
			}
		},
		VELOCITY {
			@Override
			public int select(GIH gih, int dimension, Vector3D mouse, float[] tt, double velocity, double angle, int n, int s) {
				return Clamp.clampH((int)(gih.params.ranks[dimension] * velocity), 0, gih.params.ranks[dimension]);
			}
		},
		XTILT {
			@Override
			public int select(GIH gih, int dimension, Vector3D mouse, float[] tt, double velocity, double angle, int n, int s) {
				// Tilt is read from tt[1] and tt[2], so fewer than three entries means no tilt
				// data and the middle of the rank is used.
				if (tt.length < 3)
					return gih.params.ranks[dimension] / 2;
				else
					return Clamp.clampH((int)(gih.params.ranks[dimension] * (0.5 + tt[1] / Math.PI)),0, gih.params.ranks[dimension]);
			}
		},
		YTILT {
			@Override
			public int select(GIH gih, int dimension, Vector3D mouse, float[] tt, double velocity, double angle, int n, int s) {
				if (tt.length < 3)
					return gih.params.ranks[dimension] / 2;
				else
					return Clamp.clampH((int)(gih.params.ranks[dimension] * (0.5 + tt[2] / Math.PI)),0, gih.params.ranks[dimension]);
			}
		};
		
		public abstract int select(GIH gih, int dimension, Vector3D mouse, float[] tt, double velocity, double angle, int n, int s);
		
		protected static Selector[] VALUES = values();
		protected static String[] NAMES = new String[VALUES.length];
		static {
			for (int i = 0; i < VALUES.length; i++)
				NAMES[i] = VALUES[i].name().toLowerCase(Locale.ENGLISH);
		}
		public static Selector get(String name, String value) {
			for (int i = 0; i < VALUES.length; i++)
				if (value.equals(NAMES[i]))
					return VALUES[i];
			System.err.println(new StringBuilder()
					.append("Unrecognized ").append(Selector.class.getSimpleName()).append(" in \"").append(name).append("\": ").append(value)
				);
			return DEFAULT;
		}
	}
	
	/**
	 * Defaults for a pipe with no parameter line: one cell, a 100 percent step and no dimensions.
	 */
	public GimpBrushPipeParameters() {
		ncells = 1;
		step = 100;
		dim = 0;
		cols = 1;
		rows = 1;
		ranks = Empty.INT_ARRAY;
		placement = Placement.DEFAULT;
		sel = Empty.objectArray();
	}
	// ranks and sel stay null here until a "dim" fragment has been parsed
	public GimpBrushPipeParameters(String name, String repr) throws IllegalArgumentException {
		// NumberFormatException is an IllegalArgumentException, so a malformed number also
		// surfaces as the declared exception; fields that no fragment names keep Java's zero or
		// null defaults, not those of the no-arg constructor.
		String[] split = repr.split("\\s+");
		this.numBrushes = Integer.parseInt(split[0]);
		if (numBrushes <= 0)
			throw new IllegalArgumentException("Invalid numBrushes: "+numBrushes);
		for (int i = 1; i < split.length; i++) {
			int sep = split[i].indexOf(':');
			if (sep == -1)
				throw new IllegalArgumentException("Missing separator in fragment: "+split[i]);
			String keyword = split[i].substring(0, sep);
			String value = split[i].substring(sep + 1);
			switch (keyword) {
				case "ncells":
					ncells = Integer.parseInt(value);
					break;
				case "cellwidth":
					cellwidth = Integer.parseInt(value);
					break;
				case "cellheight":
					cellheight = Integer.parseInt(value);
					break;
				case "step":
					step = Integer.parseInt(value);
					break;
				case "dim":
					dim = Integer.parseInt(value);
					if (ranks != null)
						throw new IllegalArgumentException("Duplicate dim");
					// dim cannot exceed the number of fragments after the count: in "12 dim:2
					// rank0:3 rank1:4" the split has 4 elements, so any dim up to 3 passes.
					if (dim < 0 || dim > split.length - 1)
						throw new IllegalArgumentException("Invalid dim: "+dim);
					ranks = new int[dim];
					sel = new Selector[dim];
					break;
				case "cols":
					cols = Integer.parseInt(value);
					break;
				case "rows":
					rows = Integer.parseInt(value);
					break;
				case "placement":
					placement = Placement.get(name, value);
					break;
				default:
					// A rank or sel keyword whose suffix is not an integer, such as "rankx" or
					// plain "rank", breaks out of this block and is reported as unrecognized; the
					// continue statements skip that report for handled fragments.
					fragments: {
						if (keyword.startsWith("rank")) {
							String prefix = "rank";
							int index;
							try {
								index = Integer.parseInt(keyword.substring(prefix.length()));
							} catch (NumberFormatException err) {
								break fragments;
							}
							if (ranks == null)
								throw new IllegalArgumentException(keyword+" cannot appear before dim");
							// Indexes must lie in 0 to dim-1, so rank2 with dim 2 is rejected.
							if (index >= 0 && index < dim)
								ranks[index] = Integer.parseInt(value);
							else
								throw new IllegalArgumentException(keyword+" out of bounds 0-"+dim);
							continue;
						}
						if (keyword.startsWith("sel")) {
							String prefix = "sel";
							int index;
							try {
								index = Integer.parseInt(keyword.substring(prefix.length()));
							} catch (NumberFormatException err) {
								break fragments;
							}
							if (sel == null)
								throw new IllegalArgumentException(keyword+" cannot appear before dim");
							if (index >= 0 && index < dim)
								sel[index] = Selector.get(name, value);
							else
								throw new IllegalArgumentException(keyword+" out of bounds 0-"+dim);
							continue;
						}
					}
					System.err.println(new StringBuilder().append("Unrecognized fragment in \"").append(name).append("\":").append(split[i]));
			}
		}
	}
}
