package rs.lib.ui;

/**
 * Base of the HUD's widgets: a Control that lays out its own children in doLayout().
 */
public class UiComponent extends Control {
}
