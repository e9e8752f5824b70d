package owg.y4.filter;

import owg.y4.undo.ModifiableEdit;

/** An edit made by a filter, whose options stay editable while it is the open edit. */
public interface FilterEdit extends ModifiableEdit {
  /** Reapplies the edit after its settings were changed, typically from its options. */
  void settingsChanged();
}
