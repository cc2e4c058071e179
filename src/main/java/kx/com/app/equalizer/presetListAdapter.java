/*
 * Shows a list of presets in a list view, one row per element, with the preset's name as the row
 * text. The adapter keeps a reference to the caller's list rather than a copy, so any change to
 * that list appears after notifyDataSetChanged.
 */
package kx.com.app.equalizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.bandelapps.bassboost.pay.R;

import java.util.List;

/**
 * Rows of the preset popup: one preset name per row.
 */
public class presetListAdapter extends BaseAdapter
{
	private final LayoutInflater mInflater;
	private final List<PresetEqualizer> mPresets;

	public presetListAdapter(Context context, List<PresetEqualizer> presets)
	{
		mInflater = LayoutInflater.from(context);
		mPresets = presets;
	}

	@Override
	public int getCount()
	{
		return mPresets.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mPresets.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so a row's id shifts whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as it stands and only its name text is reset, so each
		// preset_item row needs a preset_name TextView.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.preset_item, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.preset_name);
		name.setText(mPresets.get(position).getName());
		return convertView;
	}
}
