/*
 * A TextView that gives itself the bold Khmer typeface through TextViewKhmerHelper, both from
 * every constructor and, if needed, on its first setText.
 */
package evtevik.khmer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewKhmerBold extends TextView {

	private TextViewKhmerHelper mHelper;

	public TextViewKhmerBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TextViewKhmerBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TextViewKhmerBold(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// style 1 is bold
		mHelper = new TextViewKhmerHelper(context, this, 1);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// TextView's own constructor calls setText before this subclass's constructor body runs,
		// so the typeface is applied here first and the later init repeats it from the static
		// cache.
		if (mHelper == null)
			init(getContext());
		super.setText(text, type);
	}

}
