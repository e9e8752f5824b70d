/*
 * Manual test that creates ten tracked objects per run and forces collection while they are still
 * referenced. It then either disposes them or drops them undisposed, so Warning lines should
 * appear only after leaking runs.
 */
package owg.util.observables;

import java.util.ArrayList;

import owg.util.autoname.AutoName;
import owg.util.exceptionless.Sleep;

public class DisposableLeakTest {
	public static class SomeObject extends DisposableImpl {
		public SomeObject() {super(true);}
	}

	public static void main(String[] args) {
		DisposableFinalizer.Warning.enabled = true;
		AutoName.enabled = true;
		run(false);
		run(true);
		run(true);
		run(false);
	}

	public static void run(boolean leak) {
		System.out.println("Running test (leak="+leak+")");
		ArrayList<SomeObject> list = new ArrayList<>();
		for(int i = 0; i<10; i++)
			list.add(new SomeObject());
		System.out.println("Not leaking");
		for(int i = 0; i<10; i++) {
			// The list still holds every object, so no warning should be printed in this loop.
			System.gc();
			Sleep.sleep(100);
		}
		if(!leak) {
			for(int i = 0; i<10; i++)
				list.get(i).dispose();
		} else System.out.println("LEAKING");

		//now dereference our entire list
		list = null;
		for(int i = 0; i<10; i++) {
			System.gc();
			Sleep.sleep(100);
		}
	}
}
