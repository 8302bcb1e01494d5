/*
 * Builds the rows of the channel list: each row is inflated from the layout resource given at
 * construction, or reused when Android passes one back. Its logo image view is then handed to the
 * shared ImageLoader with the channel's logo address and the app's common display options.
 */
package com.prilarex.psimobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prilarex.psimobile.R;
import com.prilarex.psimobile.common.Global;
import com.prilarex.psimobile.objects.Channel;

import java.util.ArrayList;

/**
 * One row of the given layout per channel, showing the channel's logo. A row's position is the
 * index into the list it was given.
 */
public class ChannelListAdapter extends ArrayAdapter<Channel> {
    private final int resource;

    public ChannelListAdapter(Context context, int resource, ArrayList<Channel> channels) {
        super(context, resource, channels);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row already has this layout, so only its logo is set again below.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        ImageView logoImageView = (ImageView) row.findViewById(R.id.logoImageView);
        ImageLoader.getInstance().displayImage(getItem(position).logo, logoImageView, Global.getDisplayOptions());

        return row;
    }
}
