/*
 * Swing window helpers that keep no state. One binds the Escape key on a dialog's root pane to an
 * action that hides the dialog. The other places a window centred over its owner.
 */
package jp.co.telranex.util.window;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * @class_name 	: WindowUtility
 * @description : ウィンドウのユーティリティ
 */
public class WindowUtility{

	/**
	 * Escキーでダイアログを隠す
	 * @param dlg ダイアログ
	 */
	public static void setHideOnEscape(final JDialog dlg){
		// WHEN_IN_FOCUSED_WINDOW lets Escape fire whichever child has focus. The "hide" key ties
		// this entry to the action registered next.
		dlg.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "hide");
		dlg.getRootPane().getActionMap().put("hide", new AbstractAction(){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent ev){
				dlg.setVisible(false);
			}
		});
	}

	/**
	 * ウィンドウを親の中央に置く
	 * @param owner 親
	 * @param window ウィンドウ
	 */
	public static void center(Component owner, Component window){
		// For example, an owner at x=100 with width 800 and a window of width 200 gives x = 100 +
		// 300 = 400. A window wider than its owner gets a negative offset.
		window.setLocation(owner.getX() + (owner.getWidth() - window.getWidth()) / 2,
			owner.getY() + (owner.getHeight() - window.getHeight()) / 2);
	}
}
