/*
 * Lists the device's bonded Bluetooth devices and returns the one the user taps. onCreate sets
 * RESULT_CANCELED up front, reads the current choice from DM, and fills the list from
 * BluetoothAdapter.getBondedDevices. Each row shows the name and address and marks the row whose
 * name and address match the current choice. Tapping a row returns RESULT_OK with the name and
 * address as extras. The Cancel button, or leaving any other way, returns RESULT_CANCELED.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;

import java.util.ArrayList;
import java.util.Set;

public class ActDeviceList extends Activity {
    // Debugging values
    private static final String TAG = "ActDeviceList";
    private static final boolean DEBUG = true;
    
    // extra values
    public static String EXTRA_DEVICE_NAME = "device_name";
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    
    // local variables
    private ArrayList<DeviceItem> m_pairedDeviceList;
    /**
     * The current choice. It starts as "", is loaded from DM in onCreate, and is replaced on
     * click; getView compares each row against it.
     */
    private String m_selectedDeviceName = "";
    private String m_selectedDeviceId = "";
    
    private PairedDeviceAdapter m_pairedDevicesArrayAdapter;
    /**
     * Assigned only in refreshPairedDeviceList, so it stays null if that method never reaches the
     * assignment; onDestroy checks for this.
     */
    private BluetoothAdapter m_btAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_device_list);

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Initialize the cancel button
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        // Read before the list is filled so the first getView pass can already mark the current
        // device.
        m_selectedDeviceName = DM.getInstance().getDeviceName();
        m_selectedDeviceId = DM.getInstance().getDeviceId();

        m_pairedDeviceList = new ArrayList<DeviceItem>();
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        m_pairedDevicesArrayAdapter = new PairedDeviceAdapter(this, R.layout.cell_unconnected_device, m_pairedDeviceList);
        pairedListView.setAdapter(m_pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(m_pairedDeviceClickListener);

        refreshPairedDeviceList();
    }

    @Override
    protected void onDestroy() {
        Util.getInstance().printLog(DEBUG, TAG, "[onDestroy]");
        super.onDestroy();
        
        // Skipped when no adapter was obtained.
        if (m_btAdapter != null)
            m_btAdapter.cancelDiscovery();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.getInstance().printLog(DEBUG, TAG, ("[onActivityResult] requestCode : "+requestCode+", resultCode : "+resultCode));
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshPairedDeviceList() {
        Util.getInstance().printLog(DEBUG, TAG, "[refreshPairedDeviceList]");
        
        try {
            // Cleared first so a repeated refresh does not add duplicate rows.
            m_pairedDeviceList.clear();

            // getDefaultAdapter returns null on hardware without Bluetooth; the next call then
            // throws, and the catch below leaves the list empty.
            m_btAdapter = BluetoothAdapter.getDefaultAdapter();

            Set<BluetoothDevice> pairedDevices = m_btAdapter.getBondedDevices();

            // The section header is made visible only when at least one bonded device exists;
            // otherwise it keeps its layout visibility.
            if (pairedDevices.size() > 0) {
                findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
                for (BluetoothDevice device : pairedDevices) {
                    Util.getInstance().printLog(DEBUG, TAG, ("[refreshPairedDeviceList] pairedDevices - name : "+device.getName()+" uuid : "+device.getAddress()));

                    DeviceItem item = new DeviceItem();
                    item.setDeviceName(device.getName());
                    item.setDeviceId(device.getAddress());
                    m_pairedDeviceList.add(item);
                }
            }

            m_pairedDevicesArrayAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Util.getInstance().printLog(DEBUG, TAG, "[refreshPairedDeviceList] Exception Occured : "+e);
        }
    }

    /**
     * One row's data; the id field holds the Bluetooth MAC address.
     */
    private class DeviceItem {
        private String m_deviceName = "";
        private String m_deviceId = "";
        
        public DeviceItem() {
        }
        
        public void setDeviceName(String deviceName) {
            m_deviceName = deviceName;
        }
        
        public String getDeviceName() {
            return m_deviceName;
        }
        
        public void setDeviceId(String deviceId) {
            m_deviceId = deviceId;
        }
        
        public String getDeviceId() {
            return m_deviceId;
        }
    }
    
    private class PairedDeviceAdapter extends ArrayAdapter<DeviceItem> {
        private Context m_context;
        private ArrayList<DeviceItem> m_list;
        
        public PairedDeviceAdapter(Context context, int layoutResource, ArrayList<DeviceItem> objects) {
            super(context, layoutResource, objects);
            Util.getInstance().printLog(DEBUG, TAG, "[PairedDeviceAdapter]");
            
            m_context = context;
            m_list = objects;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Util.getInstance().printLog(DEBUG, TAG, "[PairedDeviceAdapter] getView - position : "+position);
            
            LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            DeviceItem row = m_list.get(position);    

            if (row != null) {
                convertView = inflater.inflate(R.layout.cell_unconnected_device, null);
                
                TextView textDevice = (TextView)convertView.findViewById(R.id.text_device_name_and_adddress);
                // Shown on two lines, name then address, e.g. "Brush\n00:11:22:33:44:55"; a null
                // name prints as "null".
                textDevice.setText(row.getDeviceName()+"\n"+row.getDeviceId());
                
                ImageView imgSelected = (ImageView)convertView.findViewById(R.id.img_selected);
                // The stored name is never null, while a bonded device's name can be.
                if(m_selectedDeviceName.equalsIgnoreCase(row.getDeviceName()) &&
                        row.getDeviceId().equalsIgnoreCase(m_selectedDeviceId)) {
                    imgSelected.setVisibility(View.VISIBLE);
                } else {
                    imgSelected.setVisibility(View.INVISIBLE);
                }
                
                // Stores the row position in the view's tag, which the click listener reads back
                // to find the item.
                convertView.setTag(Integer.valueOf(position));
            }
            
            return convertView;
        }
    }
    
    private OnItemClickListener m_pairedDeviceClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            Util.getInstance().printLog(DEBUG, TAG, ("[m_pairedDeviceClickListener] onItemClick - position : "+(Integer)v.getTag()));

            // Uses m_btAdapter without a null check, so clicks rely on refreshPairedDeviceList
            // having obtained it, which happens whenever rows exist.
            m_btAdapter.cancelDiscovery();

            m_selectedDeviceName = m_pairedDeviceList.get((Integer)v.getTag()).getDeviceName();
            m_selectedDeviceId = m_pairedDeviceList.get((Integer)v.getTag()).getDeviceId();
            
            // Redraws the list so the mark moves to the tapped row before the screen closes.
            m_pairedDevicesArrayAdapter.notifyDataSetChanged();
            
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_NAME, m_selectedDeviceName);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, m_selectedDeviceId);
            // Replaces the RESULT_CANCELED set in onCreate, so the caller receives the chosen name
            // and address.
            ActDeviceList.this.setResult(Activity.RESULT_OK, intent);

            finish();
        }
    };
}
