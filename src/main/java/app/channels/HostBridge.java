/*
 * Declares the calls a host side exposes for accessibility: whether it is active, receiving
 * semantics updates, a listener and events, setters for a flag, a range, an ID pair, a mode and a
 * count, and reading an update's timestamp.
 */
package app.channels;

import app.semantics.SemanticsUpdate;

public interface HostBridge {

  public boolean isActive();

  public void setSemantics(SemanticsUpdate semanticsUpdate);

  public void setListener(AccessibilityListener accessibilityListener);

  public void dispatchEvent(AccessibilityEvent accessibilityEvent, androidx.lifecycle.i_2 actionArgs);

  public void setFlag(boolean sendSemanticsOnChange);

  public void setRange(int flagsValue, double v, double v1);

  public void setPair(int idLeft, int idRight);

  public void setFormat(SemanticsUpdate update);

  public void setMode(int mode);

  public long getTimestamp(SemanticsUpdate update);

  public void setCount(int count);
}
