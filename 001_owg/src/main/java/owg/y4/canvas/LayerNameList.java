package owg.y4.canvas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import owg.y4.Y4;

/**
 * Provides name suggestions for layers, loaded from
 * {@link Y4#y4}/misc/layerNames.txt. Each non-empty line of text is treated as
 * a possible layer name.
 *
 */
public class LayerNameList {

	public final ArrayList<String> list = new ArrayList<>();

	public LayerNameList() {

		/*
		 * Read the layer name list
		 */
		File misc = new File(Y4.y4.dir, "misc");
		File f = new File(misc, "layerNames.txt");

		// A missing or unreadable file is reported on stderr, and the list stays empty or partly
		// filled. Lines are trimmed, blank lines are skipped and duplicates are kept.
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty()) {
					list.add(line);
				}
			}
		} catch (IOException e) {
			System.err.println("Warning: Failed to read layer name list");
			e.printStackTrace();
		}

	}

}
