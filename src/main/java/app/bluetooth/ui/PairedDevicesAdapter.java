/*
 * Backs a list of paired radio devices, one row each with a title, a subtitle and an icon. Rows
 * are reused through a tagged holder and refilled from the device at that position. A device with
 * a serial shows the serial as title and the name as subtitle. Without a serial, it shows the name
 * over the address. The icon is picked from a case-insensitive prefix of the name.
 */
package app.bluetooth.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.alvania.bt.model.RadioDevice;

import com.elrivio.appi.appismart.R;

import java.util.ArrayList;

public class PairedDevicesAdapter extends BaseAdapter {
	public Context context;
	public final ArrayList<RadioDevice> devices;

	public PairedDevicesAdapter(Context context, ArrayList<RadioDevice> list) {
		this.context = context;
		devices = list;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PairedViewHolder holder;

		// A new row is inflated once; a recycled row keeps its views and gets this device's contents.
		if (convertView == null) {
			holder = new PairedViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_appi_com_paired, parent, false);

			holder.titleText = convertView.findViewById(R.id.appi_com_paired_title);
			holder.subtitleText = convertView.findViewById(R.id.appi_com_paired_subtitle);
			holder.icon = convertView.findViewById(R.id.appi_com_img);

			convertView.setTag(holder);
		} else {
			holder = (PairedViewHolder) convertView.getTag();
		}

		// Example: with serial "S", name "N" and address "A", the row shows S over N; with an
		// empty serial it shows N over A.
		holder.titleText.setText(devices.get(position).serial.isEmpty() ? devices.get(position).name : devices.get(position).serial);
		holder.subtitleText.setText(devices.get(position).serial.isEmpty() ? devices.get(position).address : devices.get(position).name);

		// Lowercasing first makes the prefix match ignore case. Both branches set an image so a
		// recycled row never keeps the previous device's icon.
		if (devices.get(position).name.toLowerCase().startsWith("appi-covr")) {
			holder.icon.setImageResource(R.drawable.ic_appi_covr_list_icon);
		}
		else {
			holder.icon.setImageResource(R.drawable.ic_appi_com_paired_icon);
		}

		return convertView;
	}

	//region PairedViewHolder class

	public static class PairedViewHolder {
		public TextView titleText;
		public TextView subtitleText;
		public ImageView icon;
	}

	//endregion
}
