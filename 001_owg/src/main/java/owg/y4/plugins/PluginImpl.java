/*
 * Base class pairing DisposableImpl with an ID taken once per instance.
 */
package owg.y4.plugins;

import owg.util.observables.DisposableImpl;

public class PluginImpl extends DisposableImpl implements Plugin {

private long id=Plugin.getNextID();
@Override public long getID() {return id;}

}
