/*
 * Provides a modal dialog that edits a shared Settings object. createControl builds a form with a
 * URL field, a frame-rate slider, width/height/reader spinners and a content-type combo, plus OK
 * and Cancel buttons. setData copies the settings into the controls, and it runs each time the
 * dialog is shown. OK writes the control values back into the settings, repaints the owner and
 * hides the dialog. Cancel only hides it, and the next showing reloads the settings, so unsaved
 * edits are lost.
 */
package jp.co.telranex.volcano;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;

import jp.co.telranex.util.window.WindowUtility;

/**
 * @class_name 	: SetupDialog
 * @description : 設定ダイアログクラス
 */
public class SetupDialog extends JDialog{

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ
	 * @param owner
	 * @param s
	 */
	public SetupDialog(Frame owner, Settings s){
		super(owner);
		this.set = s;

		// The controls must exist before setData fills them, so this order is required.
		this.createControl();
		this.setData();
	}

	// 設定とコントロール
	Settings set;
	JTextField txtUrl;
	JTextField txtRd;
	JSlider	slider;
	JSpinner valWidth;
	JSpinner valHeight;
	JSpinner valReader;
	JComboBox cmbType;
	/**
	 * These are only the preset choices; the combo is editable, so any typed string can become the
	 * content type.
	 */
	String[] arrType = {"video.quicktime","video.x-msvideo","video.mpeg"};

	/*
	 * コントロール作成
	 */
	protected void createControl(){
		// Pressing Escape is wired through WindowUtility to hide the dialog, which has the same
		// effect as Cancel.
		WindowUtility.setHideOnEscape(this);

		// Because the dialog is modal, setVisible(true) blocks the caller until onOk or onCancel
		// hides it.
		this.setModal(true);
		this.setSize(500, 250);
		this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));

		//----------------------------------
		// パネル
		//----------------------------------
		JPanel pnl = new JPanel();
		SpringLayout layout = new SpringLayout();
		pnl.setLayout(layout);

		JLabel lbl = new JLabel("URL:");
		layout.putConstraint(SpringLayout.WEST, lbl, 5, SpringLayout.WEST, this.getContentPane());
		layout.putConstraint(SpringLayout.NORTH, lbl, 5, SpringLayout.NORTH, this.getContentPane());
		pnl.add(lbl);

		this.txtUrl = new JTextField(50);
		layout.putConstraint(SpringLayout.WEST, this.txtUrl, 5, SpringLayout.EAST, lbl);
		layout.putConstraint(SpringLayout.NORTH, this.txtUrl, 0, SpringLayout.NORTH, lbl);
		pnl.add(this.txtUrl);

		lbl = new JLabel("FrameRate:");
		layout.putConstraint(SpringLayout.WEST, lbl, 5, SpringLayout.WEST, this.getContentPane());
		layout.putConstraint(SpringLayout.NORTH, lbl, 10, SpringLayout.SOUTH, this.txtUrl);
		pnl.add(lbl);

		// The frame rate is limited to 1..10 and snaps to whole steps. A stored rate outside that
		// range is clamped when shown; for example 30 appears as 10, and OK then saves 10.
		this.slider = new JSlider(1, 10);
		this.slider.setMinorTickSpacing(1);
		this.slider.setPaintTicks(true);
		this.slider.setSnapToTicks(true);

		// Only 5 and 10 get text labels; the other ticks are unlabeled.
		Dictionary<Integer,JLabel> dic = new Hashtable<>();
		dic.put(5, new JLabel("5"));
		dic.put(10, new JLabel("10"));
		this.slider.setLabelTable(dic);

		this.slider.setPaintLabels(true);
		layout.putConstraint(SpringLayout.WEST, this.slider, 5, SpringLayout.EAST, lbl);
		layout.putConstraint(SpringLayout.NORTH, this.slider, 5, SpringLayout.SOUTH, this.txtUrl);
		pnl.add(this.slider);

		lbl = new JLabel("Size:");
		layout.putConstraint(SpringLayout.WEST, lbl, 5, SpringLayout.WEST, this.getContentPane());
		layout.putConstraint(SpringLayout.NORTH, lbl, 5, SpringLayout.SOUTH, this.slider);
		pnl.add(lbl);

		// The width and height spinners use the default integer model with no bounds, so OK can
		// save zero or negative sizes.
		this.valWidth = new JSpinner();
		layout.putConstraint(SpringLayout.WEST, this.valWidth, 5, SpringLayout.EAST, lbl);
		layout.putConstraint(SpringLayout.NORTH, this.valWidth, 0, SpringLayout.NORTH, lbl);
		pnl.add(this.valWidth);

		lbl = new JLabel("×");
		layout.putConstraint(SpringLayout.WEST, lbl, 5, SpringLayout.EAST, this.valWidth);
		layout.putConstraint(SpringLayout.NORTH, lbl, 0, SpringLayout.NORTH, this.valWidth);
		pnl.add(lbl);

		this.valHeight = new JSpinner();
		layout.putConstraint(SpringLayout.WEST, this.valHeight, 5, SpringLayout.EAST, lbl);
		layout.putConstraint(SpringLayout.NORTH, this.valHeight, 0, SpringLayout.NORTH, lbl);
		pnl.add(this.valHeight);

		lbl = new JLabel("Reader:");
		layout.putConstraint(SpringLayout.WEST, lbl, 5, SpringLayout.WEST, this.getContentPane());
		layout.putConstraint(SpringLayout.NORTH, lbl, 10, SpringLayout.SOUTH, this.valWidth);
		pnl.add(lbl);

		this.valReader = new JSpinner();
		// The cast works because a JSpinner created with no arguments has a SpinnerNumberModel;
		// the reader count is bounded to 1..10 here.
		SpinnerNumberModel model = (SpinnerNumberModel)this.valReader.getModel();
		model.setMaximum(10);
		model.setMinimum(1);
		layout.putConstraint(SpringLayout.WEST, this.valReader, 5, SpringLayout.EAST, lbl);
		layout.putConstraint(SpringLayout.NORTH, this.valReader, 0, SpringLayout.NORTH, lbl);
		pnl.add(this.valReader);

		lbl = new JLabel("ContentType:");
		layout.putConstraint(SpringLayout.WEST, lbl, 5, SpringLayout.WEST, this.getContentPane());
		layout.putConstraint(SpringLayout.NORTH, lbl, 10, SpringLayout.SOUTH, this.valReader);
		pnl.add(lbl);

		this.cmbType = new JComboBox(this.arrType);
		this.cmbType.setEditable(true);
		layout.putConstraint(SpringLayout.WEST, this.cmbType, 5, SpringLayout.EAST, lbl);
		layout.putConstraint(SpringLayout.NORTH, this.cmbType, 0, SpringLayout.NORTH, lbl);
		pnl.add(this.cmbType);

		this.getContentPane().add(pnl);

		//----------------------------------
		// ボタンパネル
		//----------------------------------
		JPanel btnPnl = new JPanel();
		btnPnl.setLayout(new BoxLayout(btnPnl, BoxLayout.X_AXIS));

		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ev) {
				SetupDialog.this.onOk();
			}
		});
		btnPnl.add(btnOk);

		JButton btnCan = new JButton("Cancel");
		btnCan.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ev) {
				SetupDialog.this.onCancel();
			}
		});
		btnPnl.add(btnCan);

		this.getContentPane().add(btnPnl);

		// Enter triggers OK, so the current control values are saved.
		this.getRootPane().setDefaultButton(btnOk);
	}

	/*
	 * OK
	 */
	void onOk(){
		// Only the Settings values change; the ISource built in Settings.init is not replaced, so
		// a new URL here just updates the stored string.
		this.set.setUrl(this.txtUrl.getText());
		this.set.setFrameRate(this.slider.getValue());
		// The spinners hold Integer values from their number models, so these casts unbox
		// directly.
		this.set.setWidth((Integer)this.valWidth.getValue());
		this.set.setHeight((Integer)this.valHeight.getValue());
		this.set.setReader((Integer)this.valReader.getValue());
		// With an editable combo the selected item may be typed text rather than one of arrType.
		this.set.setContentType((String)this.cmbType.getSelectedItem());

		// Repainting the owner lets it redraw with the new settings.
		this.getOwner().repaint();
		this.setVisible(false);
	}

	/**
	 * @Method 		: onCancel.
	 * @description : キャンセルボタン押下処理
	 * @param :
	 * @return : void
	 */
	void onCancel(){
		// Nothing is written back; the next setVisible(true) overwrites the controls from the
		// settings.
		this.setVisible(false);
	}

	/**
	 * @see java.awt.Dialog#setVisible(boolean)
	 */
	public void setVisible(boolean visible){
		// The controls are reloaded on every showing, not only in the constructor, so they always
		// start from the current settings.
		if(visible){
			this.setData();
		}

		super.setVisible(visible);
	}

	/**
	 * @Method 		: setData
	 * @description : データをセットする
	 * @param :
	 * @return : void
	 */
	void setData(){
		// Settings.getUrl must be non-null here; Settings.init ensures this by taking the URL from
		// the created source.
		this.txtUrl.setText(this.set.getUrl().toString());
		this.slider.setValue(this.set.getFrameRate());
		this.valWidth.setValue(this.set.getWidth());
		this.valHeight.setValue(this.set.getHeight());
		this.valReader.setValue(this.set.getReader());

		this.cmbType.setSelectedItem(this.set.getContentType());
	 }
}
