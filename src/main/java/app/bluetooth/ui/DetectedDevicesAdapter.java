/*
 * Backs a list of detected Bluetooth devices, one row per device with a checkbox. All rows start
 * checked and enabled. Per-row state lives in two Boolean arrays that run parallel to the device
 * list and are indexed by row position. getView reuses rows through a tagged holder, redraws each
 * row from the arrays, and wires a checkbox listener. That listener records the new state and,
 * when a selection listener is set, enables the activity's add button only while at least one row
 * is checked. Tapping the name or icon flips the checkbox, which goes through that same listener.
 */
package app.bluetooth.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivio.appi.appismart.R;
import com.elrivio.appi.appismart.SelectDeviceDetectedActivity;

import java.util.ArrayList;

public class DetectedDevicesAdapter extends BaseAdapter {

	public SelectionCallback selectionListener;
	public Context context;
	public final ArrayList<BluetoothDevice> devices;
	/**
	 * One entry per row position, all true at first; the length is fixed to the list size when the
	 * adapter is built.
	 */
	public final Boolean[] enabledStates;
	public final Boolean[] checkedStates;

	public DetectedDevicesAdapter(Context context, ArrayList<BluetoothDevice> list){
		this.context = context;
		devices = list;
		ArrayList<Boolean> checkedState = new ArrayList<>();
		ArrayList<Boolean> enabledState = new ArrayList<>();
		for(int i=0; i<list.size(); i++){
			checkedState.add(true);
			enabledState.add(true);
		}
		// Both arrays come from lists filled with true, so a new adapter shows every device
		// checked and enabled.
		this.checkedStates = checkedState.toArray(new Boolean[checkedState.size()]);
		this.enabledStates = enabledState.toArray(new Boolean[checkedState.size()]);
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
		// The row position doubles as the id, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DetectedViewHolder holder;

		// A new row is inflated once; a recycled row keeps its views and gets this device's contents
		// and listeners.
		if (convertView == null){
			holder = new DetectedViewHolder();
			convertView   = LayoutInflater.from(context).inflate(R.layout.list_item_appi_com_detected, parent, false);

			holder.nameText = convertView.findViewById(R.id.appi_com_detect_txt);
			holder.checkBox = convertView.findViewById(R.id.appi_com_detect_chk);
			holder.icon = convertView.findViewById(R.id.appi_com_detect_img);

			convertView.setTag(holder);
		} else {
			holder = (DetectedViewHolder) convertView.getTag();
		}

		// A device with no name shows as empty text instead of passing null to setText.
		holder.nameText.setText(devices.get(position).getName() == null ? "" : devices.get(position).getName());
		holder.nameText.setEnabled(enabledStates[position]);
		holder.icon.setEnabled(enabledStates[position]);
		// The previous row's listener must not see this row's state being set.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(checkedStates[position]);
		holder.checkBox.setEnabled(enabledStates[position]);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				// Flipping the box fires the checked-change listener set below, so name and icon
				// taps update the state the same way a direct tap does.
				holder.checkBox.setChecked(!holder.checkBox.isChecked());
			}
		};

		holder.nameText.setOnClickListener(onClickListener);
		holder.icon.setOnClickListener(onClickListener);

		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkedStates[position] = isChecked;

				// Counts the checked rows; for three devices with only row 0 checked the count is
				// 1, so the add button stays enabled.
				int anyChecked = 0;
				for(Boolean b: checkedStates){
					if(b){
						anyChecked++;
					}
				}
				// Nothing happens without a selection listener; when one is set, it is cast to the
				// activity to reach its add button.
				if(selectionListener!=null){
					((SelectDeviceDetectedActivity)selectionListener).addButton.setEnabled(anyChecked>0);
				}
			}
		});

		return convertView;
	}

	public static class DetectedViewHolder{
		public TextView nameText;
		public CheckBox checkBox;
		public ImageView icon;
	}

	/**
	 * Declares no methods; the adapter only null-checks the listener and casts it to the activity.
	 */
	public interface SelectionCallback{
	}

}
