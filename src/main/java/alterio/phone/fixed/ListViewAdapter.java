package alterio.phone.fixed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alterio.autoupdate.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Every count and item method returns a fixed value, so any ListView using this adapter shows no
 * rows, whatever list is passed in.
 */
public class ListViewAdapter extends BaseAdapter {
	private Context ctx;
	private List<PhoneInfo> list = new ArrayList<PhoneInfo>();
	public ListViewAdapter(Context ctx,List<PhoneInfo> list)
	{
		this.ctx = ctx;
		this.list = list;
		
	}
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each row is inflated afresh with no parent; convertView is never reused.
		return LayoutInflater.from(ctx).inflate(ResourceUtil.getLayoutId(ctx, "listview_item")
				, null);
	}
}
