/*
 * Runs the single screen of a client that drives eight relay buttons over a socket and shows the
 * battery and AC voltages the device reports. Touches, the all-on/all-off buttons, the alarm
 * dialog and the five-minute alarm timer all write into the shared 8-byte array datas and hand a
 * copy to the static SocketThread.socketHandler. Replies come back through mainHandler, which
 * decodes button states and voltages into the UI. onCreate must call initButtons, then
 * initSpinners, then initDatas, because each needs the views, preferences or adapters the one
 * before it sets up. Modes, delays, address and names persist in the "mode" SharedPreferences.
 */
package me.key.iwifimanager2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import me.key.iwifimanager2.util.Global;
import me.key.iwifimanager2.util.UtilTool;

/**
 * The eight spinners share onItemSelected and the eight relay buttons share onTouch; each handler
 * tells them apart by view id.
 */
public class MainActivity extends Activity implements
		AdapterView.OnItemSelectedListener, View.OnTouchListener {

	private Context context;
	/**
	 * Non-null only while a five-minute low-battery countdown is running; every path that stops it
	 * also sets it back to null so a new one can start.
	 */
	private CountDownTimer countDownTimer;// 时间记录器
	private TextView tvSSID;// wifi名称

	private Button btn_1, btn_2, btn_3, btn_4, btn_5, btn_6, btn_7, btn_8;// 功能按钮
	private Button btnBatteryVolts;// 电池电压值显示按钮
	private Button btnACVolts;// AC电压值显示按钮
	private Button btn_t1, btn_t2, btn_t3, btn_t4, btn_t5, btn_t6, btn_t7,
			btn_t8;// 时间按钮
	private Button btnConnect;// 连接wifi按钮
	private EditText et_Second, et_First, et_ip, et_port;// 电压值输入框和IP地址输入框
	private WifiManager wifiManager;// wifi管理器

	/**
	 * Loop counter held as a field and reused by initDatas, the MY_UPDATE_BUTTON loop and the
	 * single-mode loop in OnMainTouch, all of which run on the UI thread.
	 */
	private int i = 0;
	/**
	 * Alarm thresholds in hundredths of a volt, so 11.95 is held as 1195.
	 */
	private int alarmVoltage1, alarmVoltage2;// 电池报警电压值1和2
	private double batteryVoltsValue = 0,ACVoltsValue=0;// 电池电压值和AC电压值
	private DecimalFormat batteryVoltsFormat,ACVoltsFormat;// 电压显示保留小数点位数
	private Spinner sp1, sp2, sp3, sp4, sp5, sp6, sp7, sp8;// 下列选择框（模式，AC,ACC）
	/**
	 * Bit n is set when button position n (btn_1 is position 0) is the selected single-mode
	 * button.
	 */
	public static int receivedata = 0x00;// 接受到服务端信息
	/**
	 * Latest alarm-voltage packet, rebuilt in the alarm dialog and on every successful connect.
	 */
	public static byte[] voltageSend = new byte[8];// 电池报警的电压值（加上校验的命令）

	private Spinner[] sSpinners = new Spinner[8];
	/**
	 * Filled in reverse order by initDatas, so btns[0] is btn_8 and btns[7] is btn_1; this makes
	 * the index match the most-significant-first bit string decoded in mainHandler.
	 */
	private Button[] btns = new Button[8];// 按钮：Button数组（功能按钮1-8）
	private Button[] btn_times = new Button[8];// 时间按钮：Button数组（1-8）
	/**
	 * isHighs[i] colours btns[i] green when true and grey when false.
	 */
	private boolean[] isHighs = new boolean[8];// 按钮状态标记数组
	private SharedPreferences sharedPreferences;// 配置文件SharedPreferences
	private String first, second;// 报警电压输入框的内容
	private String changeName1, changeName2, changeName3, changeName4;// 修改的按钮名称

	/**
	 * Byte 0 stays 0xA9, bytes 1 and 2 carry the command for the pressed button, bytes 3-4 and 5-6
	 * carry the two alarm voltages big-endian in hundredths, and byte 7 is raised to 1 only by the
	 * alarm timer.
	 */
	byte[] datas = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };// 发送数组
	/**
	 * Mode code per button position, taken from spdatas, so 1, 2 or 3 once a spinner has fired; 0
	 * before that.
	 */
	int[] spvalues = new int[8];// 下拉列表选择值：
	byte[] spdatas = new byte[3];
	/**
	 * Delay in whole seconds per button position; 0 means no delay.
	 */
	int[] times = new int[8];// 时间

	/**
	 * Becomes true only on MY_CONNECT_SUCCESS and false only on MY_CONNECT_FAILED.
	 */
	private boolean isConnect = false;// 判断是否连接到服务端
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// At least one integer digit with exactly two decimals, so 12.0 shows as "12.00"; the AC
		// format keeps one decimal, so 123.4 shows as "123.4".
		batteryVoltsFormat = new DecimalFormat("######0.00");
		ACVoltsFormat = new DecimalFormat("######0.0");
		context = this;
		initButtons();
		initSpinners();
		initDatas();
		// wifi的服务
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver();
	}

	private void initDatas() {
		// Only byte 0 is fixed here; bytes 3-6 are filled by getFirstSecondValue further down.
		datas[0] = (byte) 0xA9;
		datas[7] = 0x00;
		spdatas[0] = 0x01;
		spdatas[1] = 0x02;
		spdatas[2] = 0x03;

		btns[0] = btn_8;
		btns[1] = btn_7;
		btns[2] = btn_6;
		btns[3] = btn_5;
		btns[4] = btn_4;
		btns[5] = btn_3;
		btns[6] = btn_2;
		btns[7] = btn_1;
		// 功能按钮
		btn_times[0] = btn_t1;
		btn_times[1] = btn_t2;
		btn_times[2] = btn_t3;
		btn_times[3] = btn_t4;
		btn_times[4] = btn_t5;
		btn_times[5] = btn_t6;
		btn_times[6] = btn_t7;
		btn_times[7] = btn_t8;

		// Restores each position's delay and spinner choice; the "sp" value saved by saveMode2File
		// is a list position, so it can go straight to setSelection.
		for (i = 0; i < 8; i++) { // 设置按钮的默认值
			isHighs[i] = false;
			btns[i].setBackgroundColor(Color.GRAY);

			times[i] = sharedPreferences.getInt("time" + i, 0);// 时间值
			spvalues[i] = sharedPreferences.getInt("sp" + i, 0);// 下拉列表选择值：
			btn_times[i].setText(times[i] + "s");
			// 下拉列表选择值：
			sSpinners[i].setSelection(spvalues[i]);
		}

		et_ip.setText(sharedPreferences.getString("ip", "10.10.100.254"));
		et_port.setText(sharedPreferences.getString("port", "8899"));
		// 报警电压值
		first = sharedPreferences.getString("first", "0");
		second = sharedPreferences.getString("second", "0");

		changeName1 = sharedPreferences.getString("changeName1", "ACC 1");
		changeName2 = sharedPreferences.getString("changeName2", "ACC 2");
		changeName3 = sharedPreferences.getString("changeName3", "ACC 3");
		changeName4 = sharedPreferences.getString("changeName4", "ACC 4");

		// Encodes the saved alarm voltages into datas[3..6] before any connection can send them.
		getFirstSecondValue(first, second);

		// Only btn_5 to btn_8 take user names; btn_1 to btn_4 keep their layout labels.
		btn_5.setText(changeName1);
		btn_6.setText(changeName2);
		btn_7.setText(changeName3);
		btn_8.setText(changeName4);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void initSpinners() {
		// One adapter is shared by all eight spinners, so every spinner lists the same Global.MODE
		// entries.
		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, Global.MODE);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 设置下拉框的内容
		sp1.setAdapter(adapter);
		sp2.setAdapter(adapter);
		sp3.setAdapter(adapter);
		sp4.setAdapter(adapter);
		sp5.setAdapter(adapter);
		sp6.setAdapter(adapter);
		sp7.setAdapter(adapter);
		sp8.setAdapter(adapter);
		// 设置下拉框的内容改变时触发事件
		sp1.setOnItemSelectedListener(this);
		sp2.setOnItemSelectedListener(this);
		sp3.setOnItemSelectedListener(this);
		sp4.setOnItemSelectedListener(this);
		sp5.setOnItemSelectedListener(this);
		sp6.setOnItemSelectedListener(this);
		sp7.setOnItemSelectedListener(this);
		sp8.setOnItemSelectedListener(this);
	}

	private void initButtons() {
		// 配置文件
		sharedPreferences = getSharedPreferences("mode", Context.MODE_PRIVATE);
		// 连接按钮
		btnConnect = (Button) findViewById(R.id.btn_connect);
		// ip地址
		et_ip = (EditText) findViewById(R.id.et_ip);
		et_port = (EditText) findViewById(R.id.et_port);

		sp1 = (Spinner) findViewById(R.id.sp_1);
		sp2 = (Spinner) findViewById(R.id.sp_2);
		sp3 = (Spinner) findViewById(R.id.sp_3);
		sp4 = (Spinner) findViewById(R.id.sp_4);
		sp5 = (Spinner) findViewById(R.id.sp_5);
		sp6 = (Spinner) findViewById(R.id.sp_6);
		sp7 = (Spinner) findViewById(R.id.sp_7);
		sp8 = (Spinner) findViewById(R.id.sp_8);
		sSpinners[0] = sp1;
		sSpinners[1] = sp2;
		sSpinners[2] = sp3;
		sSpinners[3] = sp4;
		sSpinners[4] = sp5;
		sSpinners[5] = sp6;
		sSpinners[6] = sp7;
		sSpinners[7] = sp8;
		// 8个功能按钮
		btn_1 = (Button) findViewById(R.id.btn_1);
		btn_2 = (Button) findViewById(R.id.btn_2);
		btn_3 = (Button) findViewById(R.id.btn_3);
		btn_4 = (Button) findViewById(R.id.btn_4);
		btn_5 = (Button) findViewById(R.id.btn_5);
		btn_6 = (Button) findViewById(R.id.btn_6);
		btn_7 = (Button) findViewById(R.id.btn_7);
		btn_8 = (Button) findViewById(R.id.btn_8);
		// 电池电压值显示以及AC显示
		btnBatteryVolts = (Button) findViewById(R.id.btn_allon);
		btnACVolts = (Button) findViewById(R.id.btn_ac);
		// 8个功能按钮的触摸事件的监听
		btn_1.setOnTouchListener(this);
		btn_2.setOnTouchListener(this);
		btn_3.setOnTouchListener(this);
		btn_4.setOnTouchListener(this);
		btn_5.setOnTouchListener(this);
		btn_6.setOnTouchListener(this);
		btn_7.setOnTouchListener(this);
		btn_8.setOnTouchListener(this);
		// 8个功能按钮的时间按钮
		btn_t1 = (Button) findViewById(R.id.btn_t1);
		btn_t2 = (Button) findViewById(R.id.btn_t2);
		btn_t3 = (Button) findViewById(R.id.btn_t3);
		btn_t4 = (Button) findViewById(R.id.btn_t4);
		btn_t5 = (Button) findViewById(R.id.btn_t5);
		btn_t6 = (Button) findViewById(R.id.btn_t6);
		btn_t7 = (Button) findViewById(R.id.btn_t7);
		btn_t8 = (Button) findViewById(R.id.btn_t8);
		// 帮助按钮
		Button btn_help = (Button) findViewById(R.id.btn_help);
		btn_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, HelpActivity.class));
			}
		});
		// wifi名称（SSID）
		tvSSID = (TextView) findViewById(R.id.ssid);
	}

	/**
	 * 连接socket服务端
	 * 
	 * @param v
	 */
	public void onConnect(View v) {
		// The connection state is read from the button label, which only messages 110 and 113
		// change. A port that is not a number shows a toast and connects nothing.
		if (btnConnect.getText().toString().equals("Connect")) {
			int port;
			try {
				port = Integer.parseInt(et_port.getText().toString());
			} catch (NumberFormatException e) {
				showToast("Please ensure the input correct");
				return;
			}
			// The thread gets mainHandler so it can report connect, failure and received data back
			// to the UI thread.
			socketThread = new SocketThread(mainHandler, et_ip.getText()
					.toString(), port);
			socketThread.start();

		} else {
			closeSocket();
		}

	}

	/**
	 * 设置每个按钮的延时时间
	 * 
	 * @param v
	 */
	public void onSetTime(View v) {
		// The view id becomes the dialog id, and onCreateDialog uses it to pick which dialog to
		// build.
		showDialog(v.getId());
	}

	/**
	 * 两个模式按钮
	 * 
	 * @param v
	 */
	public void onSend(View v) {
		// Nothing is sent while disconnected. For example, btn_alloff sets bytes 1 and 2 to 0x00
		// and 0x04; any other id sends datas as it already is.
		if (isConnect) {
			switch (v.getId()) {
			case R.id.btn_allon: // 全开模式
				datas[1] = (byte) 0xff;
				datas[2] = 0x04;
				break;
			case R.id.btn_alloff: // 全关
				datas[1] = 0x00;
				datas[2] = 0x04;
				break;
			}
			sendMsg();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getSSID();
	}

	@Override
	protected void onDestroy() {
		// The receiver goes first, then the spinner and delay settings are saved, then a
		// disconnect is requested if a connection is up.
		unregisterReceiver();
		saveMode2File();
		closeSocket();
		super.onDestroy();
	}

	/**
	 * 关闭Socket
	 */
	private void closeSocket() {
		// Clears the single-mode selection mask; isConnect itself is only cleared later, when
		// MY_CONNECT_FAILED arrives.
		receivedata = 0x00;
		if (isConnect) {
			SocketThread.socketHandler
					.sendEmptyMessage(Global.DISCONNECT);
		}
	}

	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 退再的时候将数据保到文件
	 */
	private void saveMode2File() {
		// 存储8个继电器选择按钮
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (int i = 0; i < 8; i++) {
			// sp的选择值
			editor.putInt("sp" + i, spvalues[i] - 1);
			// 时间值
			editor.putInt("time" + i, times[i]);
		}
		// IP
		editor.putString("ip", et_ip.getText().toString());
		editor.putString("port", et_port.getText().toString());
		// commit writes the preferences synchronously before onDestroy continues.
		editor.commit();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {
		// sp1 to sp4 ignore the chosen position and get fixed codes (1, 2, 1, 1); sp5 to sp8 map
		// position p to code p+1 through spdatas.
		switch (adapterView.getId()) {
		case R.id.sp_1:
			spvalues[0] = spdatas[0];
			break;
		case R.id.sp_2:
			spvalues[1] = spdatas[1];
			break;
		case R.id.sp_3:
			spvalues[2] = spdatas[0];
			break;
		case R.id.sp_4:
			spvalues[3] = spdatas[0];
			break;
		case R.id.sp_5:
			// position indexes spdatas, which has three entries, so it must lie in 0..2.
			spvalues[4] = spdatas[position];
			break;
		case R.id.sp_6:
			spvalues[5] = spdatas[position];
			break;
		case R.id.sp_7:
			spvalues[6] = spdatas[position];
			break;
		case R.id.sp_8:
			spvalues[7] = spdatas[position];
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Log.e("tag", "Nothing to select...");

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Three dialogs share this method: btn_allon opens the alarm-voltage dialog,
		// btn_name_modification the rename dialog, and any other id, in practice a time button,
		// the delay dialog.
		if (id == R.id.btn_allon) {
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.dialogview_double, null);
			dialog.setView(layout);
			et_First = (EditText) layout.findViewById(R.id.first_voltage_input);
			et_First.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			et_First.setText(first);
			et_First.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Cuts input to two decimals: "12.345" has its dot at 2 and length 6 > 5, so
					// it becomes "12.34". setText calls this listener again, and the shorter text
					// then passes through.
					String str = s.toString();
					if (str.contains(".")) {
						int p = str.indexOf(".");
						if (str.length() > (p + 3)) {
							str = str.substring(0, p + 3);

							et_First.setText(str);
							et_First.setSelection(str.length());
						}
					}
					// Empty or non-numeric text shows the toast and leaves value at 0, so the 24 V
					// clamp does not trigger.
					double value = 0;
					try {
						value = Double.parseDouble(str);
					} catch (Exception e) {
						showToast("Please ensure the input correct");
					}
					int new_alarm_voltage = (int) (value * 100);
					// Anything above 2400 hundredths, e.g. 30 V, is replaced by "24.00".
					if (new_alarm_voltage > 24 * 100) {
						et_First.setText("24.00");
					}

				}
			});
			et_Second = (EditText) layout.findViewById(R.id.second_voltage_input);
			// The second threshold is fixed at 11.95 and cannot be edited, so it replaces whatever
			// "second" value was saved.
			et_Second.setText("11.95");
			et_Second.setEnabled(false);
			et_Second.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			et_Second.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String str = s.toString();
					if (str.contains(".")) {
						int p = str.indexOf(".");
						if (str.length() > (p + 3)) {
							str = str.substring(0, p + 3);

							et_Second.setText(str);
							et_Second.setSelection(str.length());
						}
					}
					double value = 0;
					try {
						value = Double.parseDouble(str);
					} catch (Exception e) {
						showToast("Please ensure the input correct");
					}
					int new_alarm_voltage = (int) (value * 100);
					if (new_alarm_voltage > 24 * 100) {
						et_Second.setText("24.00");
					}

				}
			});
			dialog.setTitle("Alarm Voltage Setting (number)");
			dialog.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The two texts are encoded into datas[3..6] first, then saved, then
							// sent as an alarm packet built from those bytes.
							first = et_First.getText().toString();
							second = et_Second.getText().toString();
							getFirstSecondValue(first, second);

							// 各种能的时间值
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString("first", et_First.getText()
									.toString());
							editor.putString("second", et_Second.getText()
									.toString());
							editor.commit();
							// 拼接byte
							byte[] data = { (byte) 0xA9, (byte) 0xAA, 0x00,
									datas[3], datas[4], datas[5], datas[6],
									datas[7] };
							voltageSend = data;
							if (isConnect) {
								sendMsg(data);
							}

						}
					});
		} else if (id == R.id.btn_name_modification) {
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.dialogview_change_name, null);
			dialog.setView(layout);
			final EditText etChangeName1 = (EditText) layout
					.findViewById(R.id.change_input_name1);
			final EditText etChangeName2 = (EditText) layout
					.findViewById(R.id.change_input_name2);
			final EditText etChangeName3 = (EditText) layout
					.findViewById(R.id.change_input_name3);
			final EditText etChangeName4 = (EditText) layout
					.findViewById(R.id.change_input_name4);
			etChangeName1.setText(changeName1);
			etChangeName2.setText(changeName2);
			etChangeName3.setText(changeName3);
			etChangeName4.setText(changeName4);
			dialog.setTitle("Change Button Name");
			dialog.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// 修改按钮name
							SharedPreferences.Editor editor = sharedPreferences.edit();
							// A field whose text UtilTool.isNull rejects leaves that button's name
							// and stored value as they were.
							if (!UtilTool.isNull(etChangeName1.getText()
									.toString())) {
								changeName1 = etChangeName1.getText()
										.toString();
								btn_5.setText(changeName1);
								editor.putString("changeName1", changeName1);
							}
							if (!UtilTool.isNull(etChangeName2.getText()
									.toString())) {
								changeName2 = etChangeName2.getText()
										.toString();
								btn_6.setText(changeName2);
								editor.putString("changeName2", changeName2);
							}
							if (!UtilTool.isNull(etChangeName3.getText()
									.toString())) {
								changeName3 = etChangeName3.getText()
										.toString();
								btn_7.setText(changeName3);
								editor.putString("changeName3", changeName3);
							}
							if (!UtilTool.isNull(etChangeName4.getText()
									.toString())) {
								changeName4 = etChangeName4.getText()
										.toString();
								btn_8.setText(changeName4);
								editor.putString("changeName4", changeName4);
							}
							// Written once after all four checks, so a dialog with no accepted
							// names commits nothing new.
							editor.commit();
						}
					});
		} else {
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.dialogview, null);
			dialog.setView(layout);
			final EditText et_time = (EditText) layout
					.findViewById(R.id.input);
			dialog.setTitle("Set delay time(number)");
			dialog.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// This local second hides the field of the same name; only the button
							// label reads it.
							String second = et_time.getText().toString();
							int s = 0;
							try {
								// Text that is not a whole number shows a toast and stores 0
								// seconds, and the button label shows 0s.
								s = Integer.parseInt(second);
							} catch (Exception e) {
								showToast("Please ensure the input correct");
								second = "0";
							}
							// id comes from the showDialog call, so it is one of the eight
							// time-button ids; any other id leaves times unchanged.
							switch (id) { // 就知 t1，t2这些
							case R.id.btn_t1:
								btn_t1.setText(second + "s");
								times[0] = s;
								break;
							case R.id.btn_t2:
								times[1] = s;
								btn_t2.setText(second + "s");
								break;
							case R.id.btn_t3:
								times[2] = s;
								btn_t3.setText(second + "s");
								break;
							case R.id.btn_t4:
								times[3] = s;
								btn_t4.setText(second + "s");
								break;
							case R.id.btn_t5:
								times[4] = s;
								btn_t5.setText(second + "s");
								break;
							case R.id.btn_t6:
								times[5] = s;
								btn_t6.setText(second + "s");
								break;
							case R.id.btn_t7:
								times[6] = s;
								btn_t7.setText(second + "s");
								break;
							case R.id.btn_t8:
								times[7] = s;
								btn_t8.setText(second + "s");
								break;
							}
						}
					});
		}
		// Cancel closes the dialog without touching any field.
		dialog.setNegativeButton("Cancel", null);
		dialog.show();
		// The builder's dialog is already shown above; the value returned here is whatever the
		// superclass gives.
		return super.onCreateDialog(id);
	}

	private SocketThread socketThread;

	@SuppressLint("HandlerLeak")
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Global.MY_CONNECT_SUCCESS:// 连接服务端成功
				isConnect = true;
				et_ip.setEnabled(false);
				et_port.setEnabled(false);
				btnConnect.setText("Disconnect");
				btnConnect.setTextColor(Color.WHITE);
				btnConnect.setBackgroundColor(Color.GREEN);

				// Byte 7 is cleared before the alarm thresholds are pushed, so each new connection
				// starts with the same alarm packet as the dialog would send.
				datas[7] = 0x00;
				// 拼接byte
				byte[] data = { (byte) 0xA9, (byte) 0xAA, 0x00, datas[3],
						datas[4], datas[5], datas[6], datas[7] };
				voltageSend = data;
				if (isConnect) {
					sendMsg(data);
				}
				// Any countdown left over from an earlier session is dropped.
				if (countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer = null;
				}
				break;

			case Global.MY_CONNECT_FAILED:// 关闭服务端
				// Resets the selection mask, byte 7, connection flag and display to their start
				// state and greys every relay button.
				receivedata = 0x00;
				datas[7] = 0x00;
				isConnect = false;
				btnBatteryVolts.setText("BATTERY VOLTS _ _._ _");
				btnBatteryVolts.setBackgroundColor(Color.GRAY);
				btnACVolts.setText("AC VOLTS _ _ _._");
				et_ip.setEnabled(true);
				et_port.setEnabled(true);
				btnConnect.setText("Connect");
				btnConnect.setTextColor(Color.BLACK);
				btnConnect.setBackgroundColor(Color.GRAY);

				for (int i = 0; i < 8; i++) {
					btns[i].setBackgroundColor(Color.GRAY);
				}

				if (countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer = null;
				}
				getSSID();
				break;
			case Global.MY_RECONNECT:// 重新连接服务端
				getSSID();
				// Reuses the address fields; the port text is parsed here with no error check.
				socketThread = new SocketThread(mainHandler, et_ip.getText()
						.toString(), Integer.parseInt(et_port.getText().toString()));
				socketThread.start();
				break;
			case Global.MY_RECEIVE_MESSAGE:
				final byte[] read = (byte[]) msg.obj;
				// Adding 0x100 forces nine binary digits, and dropping the first keeps eight with
				// leading zeros. For example, read[1] = 0x05 gives "100000101" and then
				// "00000101", so isHighs[5] and isHighs[7], which are btn_3 and btn_1, turn true.
				String result = Integer.toBinaryString((read[1] & 0xFF) + 0x100).substring(1);
				Log.e("MY_RECEIVE_MESSAGE", "result===" + result);

				int length = result.length();
				for (int i = 0; i < length && i < 8; i++) {
					if (result.charAt(i) == '1') {
						isHighs[i] = true;
					} else {
						isHighs[i] = false;
					}
				}
				// 电压值处理
				byte[] byteAC =  { read[2], read[3]};
				int byteACValue = byte2int(byteAC);
				ACVoltsValue = (byteACValue/10.0);
				// 电压值处理
				byte[] byteDC =  { read[4], read[5]};
				int byteDCValue = byte2int(byteDC);
				 batteryVoltsValue = (byteDCValue/100.0);
				 // 电池报警
				int alarmLevel = read[6] & 0xff;
				handleAlarmLevel(alarmLevel);
				// The voltage text is updated by a later message, while the button colours below
				// are updated straight away.
				mainHandler.sendEmptyMessage(Global.MY_UPDATE_VOLTS);
				// 接着刷新按钮状态
			case Global.MY_UPDATE_BUTTON:
				for (i = 0; i < 8; i++) { // 设置按钮的默认值
					if (isHighs[i]) {
						btns[i].setBackgroundColor(Color.GREEN);
					} else {
						btns[i].setBackgroundColor(Color.GRAY);
					}
				}
				break;
			case Global.MY_UPDATE_VOLTS:
				btnBatteryVolts.setText("BATTERY VOLTS " + batteryVoltsFormat.format(batteryVoltsValue));
				btnACVolts.setText("AC VOLTS " + ACVoltsFormat.format(ACVoltsValue));
				break;
			case Global.TEST:
				// Shows the current datas bytes as signed decimals.
				String ss = "send:" + datas[0] +  "  " + datas[1] + "  " + datas[2] + "  "
						+ datas[3] + "  " + datas[4] + "  " + datas[5] + "  "
						+ datas[6] + "  " + datas[7];
				Toast.makeText(context, ss, Toast.LENGTH_LONG).show();
				 break;
			}
			super.handleMessage(msg);
		}
	};


	/**
	 * 按钮触摸监听
	 * 
	 * @param int
	 *            （btn_1 ~ btn_8）; motionEvent （点下（ACTION_DOWN
	 *            ）,松开（ACTION_UP））;
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Only acts while connected. Every event, down, move or up, passes through here, and false
		// is returned so the button still handles the touch itself.
		if (isConnect) {
			// Positions 0 to 3 are always forced to codes 1, 2, 1, 1, whatever their spinners
			// show.
			spvalues[0] = spdatas[0];
			spvalues[1] = spdatas[1];
			spvalues[2] = spdatas[0];
			spvalues[3] = spdatas[0];
			switch (v.getId()) {

			// These values for bytes 1 and 2 are replaced in OnMainTouch on down and up; on other
			// actions they just stay in datas.
			case R.id.btn_1:
				datas[1] = 0x01;
				datas[2] = (byte) spvalues[0];

				OnMainTouch(0, event);
				break;
			case R.id.btn_2:
				datas[1] = 0x02;
				datas[2] = (byte) spvalues[1];
				OnMainTouch(1, event);
				break;

			case R.id.btn_3:
				datas[1] = 0x04;
				datas[2] = (byte) spvalues[2];
				OnMainTouch(2, event);
				break;

			case R.id.btn_4:
				datas[1] = 0x08;
				datas[2] = (byte) spvalues[3];
				OnMainTouch(3, event);
				break;

			case R.id.btn_5:
				datas[1] = 0x05;
				datas[2] = (byte) spvalues[4];
				OnMainTouch(4, event);
				break;

			case R.id.btn_6:
				datas[1] = 0x06;
				datas[2] = (byte) spvalues[5];
				OnMainTouch(5, event);
				break;

			case R.id.btn_7:
				datas[1] = 0x07;
				datas[2] = (byte) spvalues[6];
				OnMainTouch(6, event);
				break;

			case R.id.btn_8:
				datas[1] = 0x08;
				datas[2] = (byte) spvalues[7];
				OnMainTouch(7, event);
				break;
			}
		}
		return false;
	}

	private void OnMainTouch(final int position, MotionEvent event) {
		// spvalues holds the mode code 1, 2 or 3 (transient, toggle, single). Any other value
		// sends nothing. Every branch below sets bytes 1 and 2 of the packet before sending,
		// replacing what onTouch put there.
		int var = spvalues[position];
		if (var == 1) { // transient
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				// With a delay, a press sends code 0x05 for this position, e.g. btn_3 sends byte1
				// = 3, byte2 = 0x05. Without one it sends the mode code instead.
				if (times[position] != 0) { // 按下时间不为0，05H闭合
					datas[1] = (byte) (position + 1 & 0xff);
					datas[2] = 0x05;
				} else {
					datas[1] = (byte) (position + 1 & 0xff);
					datas[2] = (byte) spvalues[position];
				}
				sendMsg();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Releasing without a delay sends nothing in transient mode.
				if (times[position] != 0) { // 按下时间不为0,延时时间结束之后才是15L--断开
					new Thread(new Runnable() {

						@Override
						public void run() {
							// 延时
							try {
								// Delay is in seconds, so times = 3 sleeps 3000 ms before the 0x15
								// packet goes out.
								Thread.sleep(times[position] * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// 15L
							// Its own copy: datas is left to the UI thread.
							byte[] release = datas.clone();
							release[1] = (byte) (position + 1 & 0xff);
							release[2] = 0x15;
							sendMsg(release);

						}
					}).start();
				}
			}

		} else if (var == 2) { // toggle

			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				if (times[position] != 0) { // 按下时间不为0，05H闭合
					datas[1] = (byte) (position + 1 & 0xff);
					datas[2] = 0x05;
				} else {
					datas[1] = (byte) (position + 1 & 0xff);
					datas[2] = (byte) spvalues[position];
				}
				sendMsg();

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// A toggle button with no delay sends code 0x12 on release, after the mode code it
				// sent on press.
				if (times[position] == 0) {
					datas[1] = (byte) (position + 1 & 0xff);
					datas[2] = 0x12;
					sendMsg();

				}
				if (times[position] != 0) { // 按下时间不为0,延时时间结束之后才是15L
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(times[position] * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							byte[] release = datas.clone();
							release[1] = (byte) (position + 1 & 0xff);
							release[2] = 0x15;
							sendMsg(release);
						}
					}).start();
				}
			}

		} else if (var == 3) { // single

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (times[position] != 0) { // 按下时间不为0，05H闭合
					datas[1] = (byte) (position + 1 & 0xff);
					datas[2] = 0x05;
				} else {
					// Clears every zero-delay single-mode position from both the mask and the
					// display, so only one such button stays lit.
					for (i = 0; i < 8; i++) {
						if (spvalues[i] == 3 && times[i] == 0) {
							// 反转receivedata
							receivedata &= ~(1 << i & 0xFF);
							isHighs[7 - i] = false;
						}
					}
					// isHighs and btns run in reverse, so position p lights btns[7 - p], which is
					// that same button.
					isHighs[7 - position] = true;
					// 设置选中的
					receivedata |= 1 << position;
					mainHandler.sendEmptyMessage(Global.MY_UPDATE_BUTTON);

					// Sends the mask, not the position. For example, pressing btn_6 (position 5)
					// after btn_5 in single mode leaves receivedata = 0x20, giving byte1 = 0x20
					// and byte2 = 3.
					datas[1] = (byte) receivedata;
					datas[2] = (byte) spvalues[position];
				}
				sendMsg();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {

				if (times[position] != 0) { // 按下时间不为0,延时时间结束之后才是15L
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(times[position] * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							byte[] release = datas.clone();
							release[1] = (byte) (position + 1 & 0xff);
							release[2] = 0x15;
							sendMsg(release);
						}
					}).start();
				}
			}
		}
	}

	/**
	 * The log prints the bytes as signed values, so 0xA9 shows as -87.
	 */
	private void sendMsg() {
		Log.e("tag", "datas = " + datas[0] + "  " + datas[1] + "  " + datas[2]
				+ "  " + datas[3] + "  " + datas[4] + "  " + datas[5] + "  "
				+ datas[6] + "  " + datas[7]);
		Message msg = SocketThread.socketHandler
				.obtainMessage(Global.SEND_MESSAGE);
		// A copy is handed over, so later writes to datas do not change what the message holds.
		msg.obj = datas.clone();
		SocketThread.socketHandler.sendMessage(msg);
	}
	/**
	 * Sends the given array without copying it; each caller here passes a newly built array.
	 */
	private void sendMsg(byte[] msgbyte) {
		Message msg = SocketThread.socketHandler
				.obtainMessage(Global.SEND_MESSAGE);
		msg.obj = msgbyte;
		SocketThread.socketHandler.sendMessage(msg);
	}

	/**
	 * Overwrites datas[3..6], the same bytes copied into every alarm packet afterwards.
	 */
	private void getFirstSecondValue(String first, String second) {
		byte[] first_voltage = getDcValue(first, 1);
		byte[] second_voltage = getDcValue(second, 2);
		datas[3] = first_voltage[0];
		datas[4] = first_voltage[1];
		datas[5] = second_voltage[0];
		datas[6] = second_voltage[1];
	}

	/**
	 * 电压值转为两为字节
	 * @param dc
	 * @param alarmNumber
	 * @return
	 */
	private byte[] getDcValue(String dc, int alarmNumber) {
		// The string "0" returns {0, 0} and leaves alarmVoltage1 and alarmVoltage2 unchanged. Text
		// that won't parse shows a toast and encodes as 0.
		byte res[] = { 0x00, 0x00 };
		if (!dc.equals("0")) {
			double value = 0;
			try {
				value = Double.parseDouble(dc);
			} catch (Exception e) {
				showToast("Please ensure the input correct");
			}
			// Converts volts to hundredths and truncates toward zero; 12.5 becomes 1250.
			int voltage = (int) (value * 100);
			if (alarmNumber == 1) {
				alarmVoltage1 = voltage;
			} else {
				alarmVoltage2 = voltage;
			}
			res = int2byte(voltage);
		}
		return res;
	}


	/**
	 * Keeps only the low 16 bits, big-endian: 1250 = 0x04E2 gives {0x04, 0xE2}.
	 */
	public static byte[] int2byte(int res) {
		byte[] targets = new byte[2];

		targets[0] = (byte) ((res >> 8) & 0xff);// 最高位
		targets[1] = (byte) (res & 0xff);// 最低位
		return targets;
	}

	/**
	 * Masking stops sign extension, so {0x04, 0xE2} gives 1250 and {0xFF, 0xFF} gives 65535, not
	 * -1.
	 */
	public static int byte2int(byte[] res) {
		return (res[0] << 8) & 0xff00 | (res[1] & 0xff); // | 表示安位或
	}


	// 报警电压 1:low voltage1 2:low voltage2
	private void handleAlarmLevel(int alarmLevel) {
		// Level 0 greys the battery button and levels 1 and 2 turn it red. Every level except 2
		// also cancels a running countdown and clears byte 7.
		if (alarmLevel == 0) {// 正常电压值
			btnBatteryVolts.setBackgroundColor(Color.GRAY);
		}
		if (alarmLevel == 1) {
			btnBatteryVolts.setBackgroundColor(Color.RED);
		}
		if (alarmLevel == 2) {
			btnBatteryVolts.setBackgroundColor(Color.RED);

			// 延时5分钟
			if (countDownTimer == null) {
				// 5 * 60 * 1000 = 300000 ms. The one-second ticks do nothing, and the null check
				// keeps repeated level-2 reports from restarting the countdown.
				countDownTimer = new CountDownTimer(5 * 60 * 1000, 1 * 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						// 发送延时5分钟停止所有命令
						datas[1] = (byte) 0xAA;
						datas[2] = 0x00;
						datas[7] = 0x01;
						sendMsg();
					}

				}.start();
			}

		} else {
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
				datas[7] = 0x00;
			}

		}
	}

	/**
	 * 获取当前SSID
	 */
	private void getSSID() {
		// Reads both the connection info and the radio state; the label is filled only while Wi-Fi
		// is enabled.
		WifiInfo info = wifiManager.getConnectionInfo();
		String ssid = null;
		if (info != null) {
			ssid = info.getSSID();
		}
		// 得到wifimanager 的状态
		int state = wifiManager.getWifiState();
		if (state == WifiManager.WIFI_STATE_ENABLED) {
			if (ssid != null) {
				// WifiManager wraps a UTF-8 SSID in double quotes, so the first and last
				// characters are cut off.
				tvSSID.setText("SSID:"
						+ ssid.substring(1, ssid.length() - 1));
			}
		} else {
			// With Wi-Fi off or changing state, the label keeps only its prefix.
			tvSSID.setText("SSID:");
		}
	}

	/**
	 * 广播接收器，接收到CONNECTIVITY_ACTION的广播时刷新SSID
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both branches refresh the SSID, so every connectivity broadcast just updates the
			// label.
			ConnectivityManager connectionManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectionManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (!networkInfo.isConnected()) {
				getSSID();
			} else {
				getSSID();
			}

		}
	};

	/**
	 * Registered in onCreate for connectivity broadcasts; the matching unregister below runs in
	 * onDestroy.
	 */
	private void registerReceiver() {
		IntentFilter mFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(myReceiver, mFilter);
	}

	private void unregisterReceiver() {
		unregisterReceiver(myReceiver);
	}
}
