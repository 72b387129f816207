/*
 * A TextView that gives itself the normal-style Khmer typeface through TextViewKhmerHelper from
 * every constructor and, when needed, on its first setText.
 */
package evtevik.khmer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewKhmerNormal extends TextView
{

	private TextViewKhmerHelper mHelper;

	public TextViewKhmerNormal(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public TextViewKhmerNormal(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public TextViewKhmerNormal(Context context)
	{
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		// style 0 is normal
		mHelper = new TextViewKhmerHelper(context, this, 0);
	}

	@Override
	public void setText(CharSequence text, BufferType type)
	{
		// True during TextView's constructor, which calls setText before mHelper is assigned;
		// later calls find the helper set and pass straight through.
		if (mHelper==null)
			init(getContext());
		super.setText(text, type);
	}

}
