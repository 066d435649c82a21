package jp.co.telranex.util.window;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * @class_name 	: StatusBar
 * @description : ステータスバー
 */
public class StatusBar extends JPanel{

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ
	 */
	public StatusBar(){
		super(new FlowLayout(FlowLayout.LEFT));
		this.add(this.fields[0]);
	}

	// フィールド
	JLabel[] fields = {new JLabel(" ")};

	/**
	 * フィールドのテキストを設定する
	 * @param index フィールドの番号
	 * @param text テキスト
	 */
	public void setText(int index, String text){
		this.fields[index].setText(text);
	}
}
