/*
 * Shows one Bluetooth LE device, connects to it through BluetoothLeService, lists its GATT
 * services and characteristics, and shows the data the service reports. onCreate reads the device
 * name and address from the intent, registers gattUpdateReceiver for four action strings and then
 * binds the service. onServiceConnected keeps the service and starts a connect. The receiver turns
 * broadcasts into label and button state, fills the expandable list once services are discovered,
 * and shows EXTRA_DATA text. Tapping a characteristic starts or stops notifications through
 * setNotification, and gattCharacteristics maps list positions back to the characteristic objects.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.stracks.R;

import com.cyratia.share.bluetooth.AllGattCharacteristics;
import com.cyratia.share.bluetooth.AllGattServices;
import com.cyratia.share.bluetooth.BluetoothLeService;
import com.cyratia.share.dialog.MyDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothControlActivity extends Activity
{
private static final String TAG="BLE Sample";

/**
 * Intent extra keys under which the starter must put the device name and address.
 */
public static final String
	EXTRAS_DEVICE_NAME="DEVICE_NAME",
	EXTRAS_DEVICE_ADDRESS="DEVICE_ADDRESS";

private Handler handler=new Handler();

private String deviceName;
private String deviceAddress;
private BluetoothLeService bleService;
/**
 * Outer index is the service group position and inner index the characteristic child position,
 * built in the same order as the adapter rows.
 */
private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics
	=new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
/**
 * Set only by connect and disconnect broadcasts; decides whether the button disconnects or
 * connects.
 */
private boolean connected=false;
/**
 * The characteristic last started for notifications, kept so it can be stopped later.
 */
private BluetoothGattCharacteristic notifyCharacteristic;
private TextView connectionState,dataField;
private Button connectButton;
private ExpandableListView gattServicesList;

private final String LIST_NAME="NAME";
private final String LIST_UUID="UUID";

/**
 * A characteristic with PROPERTY_NOTIFY (0x10) starts notifying and is remembered. A
 * characteristic without it, such as read-only 0x02, stops the remembered one and clears it.
 */
void setNotification(BluetoothGattCharacteristic characteristic)
	{
	UUID uuid=characteristic.getUuid();
	int permissions=characteristic.getPermissions();
	int properties=characteristic.getProperties();

	if ((properties&BluetoothGattCharacteristic.PROPERTY_NOTIFY)!=0)
		{
		bleService.startNotification(characteristic);
		notifyCharacteristic=characteristic;
		}

	else
		{
		if (notifyCharacteristic!=null)
			{
			bleService.stopNotification(notifyCharacteristic);
			}

		notifyCharacteristic=null;
		}
	}

void showToast(String msg)
	{
	Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
	}

@Override
public void onCreate(Bundle savedInstanceState)
	{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.ble_control);

	Intent intent=getIntent();
	deviceName=intent.getStringExtra(EXTRAS_DEVICE_NAME);
	deviceAddress=intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
	getActionBar().setTitle(deviceName);

	((TextView)findViewById(R.id.device_address)).setText(deviceAddress);

	connectButton=(Button)findViewById(R.id.connect_button);

	connectButton.setOnClickListener(new View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			// Until the service is bound there is nothing to connect; binding connects by itself.
			if (bleService==null)
				{
				return;
				}

			if (connected)
				{
				bleService.disconnect();
				}

			else
				{
				bleService.connect(deviceAddress,0);
				}
			}
		});

	gattServicesList=(ExpandableListView)findViewById(R.id.gatt_services_list);

	gattServicesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
		@Override
		public boolean onChildClick(ExpandableListView parent,View v,
				int groupPosition,int childPosition,long id)
			{
			if (gattCharacteristics==null)
				{
				return false;
				}

			// The positions index straight into gattCharacteristics, because displayGattServices
			// fills it in the same order as the adapter groups and children.
			BluetoothGattCharacteristic characteristic=
				gattCharacteristics.get(groupPosition).get(childPosition);

			setNotification(characteristic);
			return true;
			}
		});

	connectionState=(TextView)findViewById(R.id.connection_state);
	dataField=(TextView)findViewById(R.id.data_value);

	// Plain action names; only broadcasts sent with exactly these strings reach the receiver.
	IntentFilter filter=new IntentFilter();
	filter.addAction("ACTION_CONNECTED");
	filter.addAction("ACTION_DISCONNECTED");
	filter.addAction("ACTION_SERVICES_DISCOVERED");
	filter.addAction("ACTION_DATA_AVAILABLE");

	Log.i(TAG,"registerReceiver");
	// The receiver is registered before binding so a connect broadcast sent right after binding is
	// not missed. It is not exported: before API 33 the sender must hold the app's own signature
	// permission instead.
	if (Build.VERSION.SDK_INT>=33)
		{
		registerReceiver(gattUpdateReceiver,filter,RECEIVER_NOT_EXPORTED);
		}

	else
		{
		registerReceiver(gattUpdateReceiver,filter,getPackageName()+".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION",null);
		}

	Log.i(TAG,"bindService");
	// bleService stays null until onServiceConnected; the services-discovered branch dereferences
	// it.
	bindService(new Intent(this,BluetoothLeService.class),
		serviceConnection,BIND_AUTO_CREATE);
	}

@Override
protected void onResume()
	{
	super.onResume();
	}

@Override
protected void onPause()
	{
	super.onPause();
	}

@Override
protected void onDestroy()
	{
	super.onDestroy();
	// Undoes onCreate's registration and binding, which must be matched or Android reports a
	// leaked receiver and connection.
	unregisterReceiver(gattUpdateReceiver);
	unbindService(serviceConnection);
	}

private final ServiceConnection serviceConnection=new ServiceConnection()
	{
	@Override
	public void onServiceConnected(ComponentName componentName,IBinder service)
		{
		Log.i(TAG,"onServiceConnected");
		// Turns the binder into the service object; a null result is only reported and leaves
		// bleService null.
		bleService=BluetoothLeService.getService(service);

		if (bleService==null)
			{
			showToast("onServiceConnected: service == null");
			Log.d(TAG,"Could not initialize BT Service");
			}

		else
			{
			// Connects as soon as the service is bound, so the user does not need to press the
			// button first.
			boolean res=bleService.connect(deviceAddress,0);
			showToast("onServiceConnected: service != null");
			Log.i(TAG,"Connect request result="+res);
			}
		}

	@Override
	public void onServiceDisconnected(ComponentName componentName)
		{
		Log.i(TAG,"onServiceDisConnected");
		// Cleared so button clicks return early until the service binds again.
		bleService=null;
		}
	};

private final BroadcastReceiver gattUpdateReceiver=new BroadcastReceiver()
	{
	@Override
	public void onReceive(Context context,Intent intent)
		{
		final String action=intent.getAction();

		Log.i(TAG,"onReceive: action = "+action);

		if (action.equals("ACTION_CONNECTED"))
			{
			connected=true;
			connectionState.setText("connected");
			connectButton.setText("disconnect");
			}

		else if (action.equals("ACTION_DISCONNECTED"))
			{
			connected=false;
			connectionState.setText("disconnected");
			connectButton.setText("connect");
			// A null adapter empties the list after a disconnect.
			gattServicesList.setAdapter((ExpandableListAdapter)null);
			dataField.setText("No Data");
			}

		else if ("ACTION_SERVICES_DISCOVERED".equals(action))
			{
			List<BluetoothGattService> services=
				bleService.getSupportedGattServices();

			// A false result happens only when the service gives a null list; the dialog then
			// closes the activity on Continue or on cancel.
			if (!displayGattServices(services))
				{
				MyDialog dialog=new MyDialog(BluetoothControlActivity.this);
				dialog.setTitle(deviceName);
				dialog.setMessage("No Heartrate Monitor");

				dialog.setPositiveButton("Continue",new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog,int which)
						{
						BluetoothControlActivity.this.finish();
						}
					});

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						BluetoothControlActivity.this.finish();
						}
					});

			dialog.show();
				}
			}

		else if ("ACTION_DATA_AVAILABLE".equals(action))
			{
			// The text is shown exactly as the service put it in the extra.
			String data=intent.getStringExtra("EXTRA_DATA");
			dataField.setText(data);
			}
		}
	};

/**
 * Builds the adapter rows in parallel with the characteristic objects. Group rows hold a service
 * name from AllGattServices and its UUID, and child rows do the same with AllGattCharacteristics.
 * An empty service list gives an empty adapter and still returns true.
 */
private boolean displayGattServices(List<BluetoothGattService> services)
	{
	if (services==null)
		{
		return false;
		}

	ArrayList<Map<String,String>> groups=
		new ArrayList<Map<String,String>>();

	ArrayList<ArrayList<Map<String,String>>> charas=
		new ArrayList<ArrayList<Map<String,String>>>();

	// Replaced rather than appended to, so positions from an earlier discovery no longer apply.
	gattCharacteristics=new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	for (BluetoothGattService service:services)
		{
		Map<String,String> currentServiceData=new HashMap<String,String>();
		String uuid=service.getUuid().toString();
		currentServiceData.put(LIST_NAME,AllGattServices.lookup(uuid));
		currentServiceData.put(LIST_UUID,uuid);
		groups.add(currentServiceData);

		ArrayList<Map<String,String>> gattCharacteristicGroupData=
			new ArrayList<Map<String,String>>();

		// This local name hides the field, which is why the field is reached through this. below.
		List<BluetoothGattCharacteristic> gattCharacteristics=
			service.getCharacteristics();

		ArrayList<BluetoothGattCharacteristic> serviceCharas=
			new ArrayList<BluetoothGattCharacteristic>();

		for (BluetoothGattCharacteristic gattCharacteristic:gattCharacteristics)
			{
			serviceCharas.add(gattCharacteristic);
			HashMap<String,String> currentCharaData=new HashMap<String,String>();
			uuid=gattCharacteristic.getUuid().toString();
			currentCharaData.put(LIST_NAME,AllGattCharacteristics.lookup(uuid));
			currentCharaData.put(LIST_UUID,uuid);
			gattCharacteristicGroupData.add(currentCharaData);
			}

		this.gattCharacteristics.add(serviceCharas);
		charas.add(gattCharacteristicGroupData);
		}

	// Group and child rows both use the two-line item layout, with the name in text1 and the UUID
	// in text2.
	SimpleExpandableListAdapter gattServiceAdapter=
		new SimpleExpandableListAdapter(
			this,
			groups,
			android.R.layout.simple_expandable_list_item_2,
			new String
				[]{LIST_NAME,LIST_UUID},
			new int[]
				{android.R.id.text1,android.R.id.text2},
			charas,
			android.R.layout.simple_expandable_list_item_2,
			new String
				[]{LIST_NAME,LIST_UUID},
			new int[]
				{android.R.id.text1,android.R.id.text2});

	gattServicesList.setAdapter(gattServiceAdapter);
	return true;
	}
}
