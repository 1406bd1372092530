/*
 * Lists ECG record files stored under CommFunction.elrevanPath, uploads a chosen file through
 * myApp.netConnect after a form asks for details of the person measured, and deletes files. It
 * also copies record files from a USB mass-storage device, read with libaums, into the phone and
 * can then delete them from the device. It can also write a time.txt clock file to that device.
 * USB broadcasts lead to readUDiskDevsList, then readDevice, then SearchOtgFilelist, then
 * OTGSyncTask, and each rescan runs SearchFilelist then SortFile into the filenames and paths
 * lists that UploadAdapter displays. Upload progress arrives as mHandler messages, and b_end marks
 * whether an upload is running.
 */
package elrevan.Health365Mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.fs.UsbFileStreamFactory;
import com.github.mjdev.libaums.partition.Partition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One activity holds all state: the parallel filenames/paths lists shown in the list view, the OTG
 * file list being copied, and the flags b_end, syncCompleted and m_usbState that the handler, the
 * dialogs and the sync task all read and write on the UI thread.
 */
public class Upload extends Activity {
    public static final int MESSAGE_ITEM_DELE = 0;
    public static final int MESSAGE_ITEM_UPLOAD = 1;
    public static final int MESSAGE_SYNC_PROGRESS = 101;
    public static final int MESSAGE_SYNC_COMPLETE = 102;
    MyApplication myApp;
    ListView listView;
    UploadAdapter uAdapter;
    /**
     * filenames and paths are parallel lists: index i of each describes the same row.
     * UploadAdapter is built over filenames, so a row's position (msg.arg1 in mHandler) is also
     * the index into paths.
     */
    List<String> filenames;
    List<String> paths;
    List<String> filesort;
    /**
     * tmpFiles collects the unsorted results of SearchFilelist. SortFile rebuilds filenames and
     * paths from it, so it must be cleared before each rescan or old entries would be listed
     * again.
     */
    List<File> tmpFiles;
    Button bt_time;
    Button bt_query;
    Button bt_timing2;
    Button bt_login;
    Button bt_return;
    RelativeLayout rl;
    ProgressBar pBar;
    ProgressBar pb_upload;
    ProgressDialog uploadProgressDialog = null;
    ProgressDialog syncProgressDialog = null;
    /**
     * Upload progress maximum, taken from msg.arg1 of a what-40 message and passed to
     * uploadProgressDialog.setMax.
     */
    int pb_upload_max;
    ProgressBar pb_otg;
    LinearLayout layout;
    // -------------------
    // USB OTG STUFF
    // -------------------
    List<UsbFile> otgPaths;
    /**
     * Files found on the USB device by SearchOtgFilelist. OTGSyncTask copies them, and
     * deleteFromECG_OnClickListener deletes them from the device after a sync.
     */
    List<UsbFile> tmpOtgFiles;
    FileSystem usbFs;

    /**
     * Reset to false by SyncOtgFileToPhone and by onPostExecute before the result dialog is built.
     */
    boolean m_repeatFile;
    /**
     * True between a USB attach broadcast and a detach broadcast, or a permission result that
     * carries no device. After a sync it decides whether the device files may be deleted.
     */
    boolean m_usbState;
    // -------------------

    int n_cur;
    /**
     * True when no upload is in progress. Starting an upload sets it to false. Success (case 2),
     * failure (cases 3 and 36), a second tap on the row, and a failed addMonitordata call set it
     * back to true.
     */
    boolean b_end = true;
    UsbFile cur_otg_file = null;
    String otg_path = "";
    /**
     * Path of the file chosen for deletion or upload. It is captured when the action starts, so a
     * rescan of paths in between does not change which file is deleted or sent.
     */
    String cur_path = "";
    /**
     * Start-date filter in yyyyMMdd form, built by time_OnDateSetListener. While it is null,
     * SearchFilelist and SearchOtgFilelist keep files of any date.
     */
    private String time_begin = null;
    DatePickerDialog dpd;
    private int mYear;
    private int mMonthOfYear;
    private int mDayOfMonth;
    String path = "";
    String m_elrevanPath = "";
    /**
     * False while OTGSyncTask runs. While it is false, the query button does not rescan, so it
     * does not rebuild the lists that the task's onPostExecute also rebuilds.
     */
    boolean syncCompleted = true;
    /**
     * Set to false when the clock-setting prompt opens and to true when the user confirms it.
     */
    private Boolean m_isRunTiming;

    /**
     * Reacts to three broadcasts: the permission answer for ACTION_USB_PERMISSION, device attach,
     * and device detach. Reading starts from the permission answer, or from readUDiskDevsList when
     * permission is already held.
     */
    private BroadcastReceiver mOtgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A granted permission with a device reads that device. getUsbMass looks it up in
            // storageDevices, which readUDiskDevsList filled on attach.
            if (ACTION_USB_PERMISSION.equals(action)) {
                Log.i("ACTION_USB_PERMISSION", ACTION_USB_PERMISSION);
                UsbDevice device_temp = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device_temp != null) {
                        Log.e("1041", "用户已授权，可以进行读取操作");
                        showToastMsg("用户已授权，可以进行读取操作");
                        readDevice(getUsbMass(device_temp));
                    } else {
                        Log.e("1044", "没有插入U盘");
                        showToastMsg("未插入U盘");
                        m_usbState = false;
                    }

                } else {
                    Log.e("1048", "未获取到U盘权限");
                    showToastMsg("未获取到U盘权限");
                }
            }
            // On attach, readUDiskDevsList reads every mass-storage device that already has
            // permission and requests permission for the rest. The permission result then comes
            // back through the ACTION_USB_PERMISSION branch above.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                showToastMsg("U盘已插入");

                m_usbState = true;
                UsbDevice udiskDev_add = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.d("upload", "device_add:" + udiskDev_add);
                if (udiskDev_add != null) {
                    readUDiskDevsList();

                    // If the attach intent itself reports permission as granted, the device is
                    // read here as well. Otherwise only a waiting-for-authorisation toast is
                    // shown.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (udiskDev_add != null) {
                            Log.e("1041", "用户已授权，可以进行读取操作");
                            readDevice(getUsbMass(udiskDev_add));
                        } else {
                            Log.e("1044", "没有插入U盘");
                            showToastMsg("未插入U盘");
                            m_usbState = false;
                        }
                    } else {
                        Log.i("1048", "未获取到U盘权限 等待用户授权");
                        showToastMsg("等待用户授权");
                    }
                }
            }

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // syncCompleted is false only while a sync task runs (set in its onPreExecute and
                // onPostExecute), so a detach does not keep the query button refusing.
                m_usbState = false;
                showToastMsg("U盘已拔出");
            }
        }

    };

    /**
     * Sets up a full-screen, always-on window, registers the USB receiver, requests storage
     * permissions, and builds the list, the buttons and the two progress dialogs. No files are
     * listed until the query button or a finished sync triggers a scan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException, so the window flags are set first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dataupload);

        registerUDiskReceiver();

        checkPermission();

        myApp = (MyApplication) getApplication();
        // Stores this activity in the application object before the lists and views exist.
        myApp.activity = this;

        m_elrevanPath = CommFunction.elrevanPath;

        filenames = new ArrayList();
        paths = new ArrayList();
        otgPaths = new ArrayList();
        filesort = new ArrayList();
        tmpFiles = new ArrayList();
        tmpOtgFiles = new ArrayList();

        listView = (ListView) findViewById(R.id.listView1);
        // mHandler is a field initialiser, so it already exists when onCreate runs and can be
        // handed to the adapter here.
        uAdapter = new UploadAdapter(this, mHandler, filenames);
        listView.setAdapter(uAdapter);

        bt_time = (Button) findViewById(R.id.button3);
        bt_query = (Button) findViewById(R.id.button4);
        bt_timing2 = (Button) findViewById(R.id.buttonTime);
        bt_login = (Button) findViewById(R.id.button1);
        bt_return = (Button) findViewById(R.id.button2);

        bt_time.setText("");
        bt_time.setOnClickListener(time_OnClickListener);
        bt_query.setOnClickListener(query_OnClickListener);
        bt_timing2.setOnClickListener(bt_timing2_OnClickListener);
        bt_login.setOnClickListener(login_OnClickListener);
        bt_return.setOnClickListener(return_OnClickListener);

        rl = (RelativeLayout) findViewById(R.id.relativeLayout2);
        pBar = new ProgressBar(this);
        pBar.setTag("pBar");
        pBar.setLayoutParams(new LinearLayout.LayoutParams(60, 60));

        uploadProgressDialog = new ProgressDialog(this);
        uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        uploadProgressDialog.setTitle("上传心电图");
        uploadProgressDialog.setMessage("正在上传中，请稍候……");
        uploadProgressDialog.setIcon(R.drawable.upload);
        uploadProgressDialog.setIndeterminate(false);
        uploadProgressDialog.setCancelable(false);
        uploadProgressDialog.setCanceledOnTouchOutside(false);

        syncProgressDialog = new ProgressDialog(this);
        syncProgressDialog
                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        syncProgressDialog.setTitle("同步心电仪文件");
        syncProgressDialog.setIcon(R.drawable.sync);
        syncProgressDialog.setIndeterminate(false);
        syncProgressDialog.setCancelable(false);
        syncProgressDialog.setCanceledOnTouchOutside(false);

        if (myApp.b_login) {
            bt_login.setText(myApp.s_CurUser);
        } else {
            bt_login.setText(R.string.s_login);
        }


    }

    /**
     * Undoes what onCreate set up: the receiver registration and the keep-screen-on flag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // One unregisterReceiver call removes both filter registrations made in
        // registerUDiskReceiver, because they use the same receiver object.
        unregisterReceiver(mOtgReceiver);

        //清除屏幕常亮标志位
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Runs on the main thread and receives row actions from UploadAdapter (what 0 and 1), upload
     * events (2, 3, 13, 36, 38, 40) and sync events (101, 102). Unknown codes show their number in
     * a toast.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String upload;

            switch (msg.what) {
                // Remembers the row and its path before asking for confirmation.
                // del_OnClickListener then deletes cur_path, not whatever sits at that index after
                // a later rescan.
                case MESSAGE_ITEM_DELE:
                    n_cur = msg.arg1;
                    cur_path = paths.get(n_cur);

                    new AlertDialog.Builder(Upload.this)
                            .setTitle("提示")
                            .setMessage(
                                    "确定删除文件：" + filenames.get(n_cur)
                                            + "？")
                            .setPositiveButton("确定", del_OnClickListener)
                            .setNegativeButton("取消", cancel_OnClickListener)
                            .show();
                    break;

                // Tapping upload on a row starts an upload, or stops the running one if b_end is
                // false. Every exit from this case calls uAdapter.SetMsgHandler(), including the
                // stop branch, the no-network branch and each failed form check.
                case MESSAGE_ITEM_UPLOAD:
                    n_cur = msg.arg1;

                    // A second tap while an upload runs stops the send, clears the highlighted row
                    // and removes the spinner, instead of opening the form again.
                    if (!b_end) {
                        myApp.netConnect.stopSendFile();
                        b_end = true;
                        uAdapter.SetCurItem(-1);
                        uAdapter.notifyDataSetChanged();
                        removepBar();
                        uAdapter.SetMsgHandler();
                        break;
                    }

                    // Checked before the login test, so without a network the upload ends here
                    // with no form shown.
                    if (!myApp.netConnect.checkNetWorkStatus()) {
                        uAdapter.SetMsgHandler();
                        break;
                    }

                    if (!myApp.b_login) {
                        Toast.makeText(Upload.this, "请登录服务帐号！", Toast.LENGTH_SHORT).show();
                        uAdapter.SetMsgHandler();
                        break;
                    }

                    LayoutInflater factory = getLayoutInflater();
                    final View layout = factory.inflate(
                            R.layout.innerinput_dlg, null);
                    // The spinner gets its adapter before the dialog shows, so the user picks the
                    // commit type before OK.
                    final Spinner spinnercommittype = (Spinner) layout
                            .findViewById(R.id.spinnercommittype);
                    ArrayAdapter<CharSequence> adapter_impact = ArrayAdapter
                            .createFromResource(
                                    Upload.this, R.array.sa_committype,
                                    R.layout.spinner_item);
                    adapter_impact
                            .setDropDownViewResource(R.layout.spinner_dropdown_style);
                    spinnercommittype
                            .setAdapter(adapter_impact);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            Upload.this);
                    builder.setCancelable(false);
                    builder.setTitle("请输入体验用户信息").setView(layout)
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            CommFunction.SaveLog("上传数据弹出提示窗口", 12);
                                            EditText editname = ((EditText) layout
                                                    .findViewById(R.id.editname));
                                            EditText editage = ((EditText) layout
                                                    .findViewById(R.id.editage));
                                            EditText editcontact = ((EditText) layout
                                                    .findViewById(R.id.editcontact));
                                            EditText editcity = ((EditText) layout
                                                    .findViewById(R.id.editcity));
                                            RadioGroup radiosex = (RadioGroup) layout
                                                    .findViewById(R.id.radiosex);

                                            String username = editname.getText()
                                                    .toString().trim();
                                            String userage = editage.getText()
                                                    .toString();
                                            String contactmobile = editcontact
                                                    .getText().toString().trim();
                                            String city = editcity.getText()
                                                    .toString().trim();
                                            int committype = spinnercommittype
                                                    .getSelectedItemPosition();
                                            // Each required field is checked in turn: name, age,
                                            // sex, phone (exactly 11 characters after trimming)
                                            // and city. The first one that fails shows a toast and
                                            // returns with the dialog still open.
                                            if ("".equals(username)) {
                                                Toast.makeText(
                                                        Upload.this,
                                                        "请输入用户姓名！",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                // Dialog.dismiss checks the private mShowing flag,
                                                // so setting it to false makes the automatic dismiss
                                                // after this button press do nothing and the form
                                                // stays open for correction. Any reflection failure
                                                // is ignored, and the dialog then closes as usual.
                                                try {
                                                    Field field = dialog.getClass()
                                                            .getSuperclass()
                                                            .getDeclaredField(
                                                                    "mShowing");
                                                    field.setAccessible(true);
                                                    // 将mShowing变量设为false，表示对话框已关闭
                                                    field.set(dialog, false);
                                                } catch (Exception e) {

                                                }
                                                uAdapter.SetMsgHandler();
                                                return;
                                            }

                                            if ("".equals(userage)) {
                                                Toast.makeText(
                                                        Upload.this,
                                                        "请输入用户年龄！",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                try {
                                                    Field field = dialog.getClass()
                                                            .getSuperclass()
                                                            .getDeclaredField(
                                                                    "mShowing");
                                                    field.setAccessible(true);
                                                    // 将mShowing变量设为false，表示对话框已关闭
                                                    field.set(dialog, false);
                                                } catch (Exception e) {

                                                }
                                                uAdapter.SetMsgHandler();
                                                return;
                                            }

                                            // getCheckedRadioButtonId returns -1 when no button in
                                            // the group is checked.
                                            if (-1 == radiosex
                                                    .getCheckedRadioButtonId()) {
                                                Toast.makeText(
                                                        Upload.this,
                                                        "必须选择用户性别！",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                try {
                                                    Field field = dialog.getClass()
                                                            .getSuperclass()
                                                            .getDeclaredField(
                                                                    "mShowing");
                                                    field.setAccessible(true);
                                                    // 将mShowing变量设为false，表示对话框已关闭
                                                    field.set(dialog, false);
                                                } catch (Exception e) {

                                                }
                                                uAdapter.SetMsgHandler();
                                                return;
                                            }
                                            // Sex is sent as 1 for radioman and 2 for radiowoman.
                                            // The check above rules out -1, so any other checked
                                            // button would leave it at -1.
                                            int usersex = -1;
                                            if (R.id.radioman == radiosex
                                                    .getCheckedRadioButtonId()) {
                                                usersex = 1;
                                            } else if (R.id.radiowoman == radiosex
                                                    .getCheckedRadioButtonId()) {
                                                usersex = 2;
                                            }

                                            if ("".equals(contactmobile)) {
                                                Toast.makeText(
                                                        Upload.this,
                                                        "请输入用户联系电话！",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                try {
                                                    Field field = dialog.getClass()
                                                            .getSuperclass()
                                                            .getDeclaredField(
                                                                    "mShowing");
                                                    field.setAccessible(true);
                                                    // 将mShowing变量设为false，表示对话框已关闭
                                                    field.set(dialog, false);
                                                } catch (Exception e) {

                                                }
                                                uAdapter.SetMsgHandler();
                                                return;
                                            }

                                            // A non-empty number of the wrong length also clears
                                            // the field and moves focus back to it.
                                            if (contactmobile.length() != 11) {
                                                Toast.makeText(
                                                        Upload.this,
                                                        "请输入11位手机号！",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                editcontact.setText("");
                                                editcontact
                                                        .setFocusable(true);
                                                editcontact
                                                        .setFocusableInTouchMode(true);
                                                editcontact
                                                        .requestFocus();
                                                try {
                                                    Field field = dialog.getClass()
                                                            .getSuperclass()
                                                            .getDeclaredField(
                                                                    "mShowing");
                                                    field.setAccessible(true);
                                                    // 将mShowing变量设为false，表示对话框已关闭
                                                    field.set(dialog, false);
                                                } catch (Exception e) {

                                                }
                                                uAdapter.SetMsgHandler();
                                                return;
                                            }

                                            if ("".equals(city)) {
                                                Toast.makeText(
                                                        Upload.this,
                                                        "请输入用户归属地！",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                try {
                                                    Field field = dialog.getClass()
                                                            .getSuperclass()
                                                            .getDeclaredField(
                                                                    "mShowing");
                                                    field.setAccessible(true);
                                                    // 将mShowing变量设为false，表示对话框已关闭
                                                    field.set(dialog, false);
                                                } catch (Exception e) {

                                                }
                                                uAdapter.SetMsgHandler();
                                                return;
                                            }

                                            // Setting mShowing back to true lets the automatic
                                            // dismiss close the dialog once every field has
                                            // passed.
                                            try {
                                                Field field = dialog.getClass()
                                                        .getSuperclass()
                                                        .getDeclaredField(
                                                                "mShowing");
                                                field.setAccessible(true);
                                                // 将mShowing变量设为true，使对话框可以关闭
                                                field.set(dialog, true);
                                            } catch (Exception e) {

                                            }
                                            cur_path = paths.get(n_cur);

                                            File uped_file = new File(
                                                    paths.get(n_cur));
                                            String starttime = "", endtime = "";
                                            try {

                                                SimpleDateFormat ft = new SimpleDateFormat(
                                                        "yyyyMMddHHmmss");

                                                // The record header holds two little-endian 32-bit
                                                // second counts at byte offsets 256 and 260, the
                                                // start and end times. Each is multiplied by 1000L
                                                // before the Timestamp is built, so the product is
                                                // computed as a long. If reading fails, both times
                                                // stay empty strings and the upload still goes
                                                // ahead.
                                                FileInputStream input = new FileInputStream(
                                                        uped_file);
                                                byte[] head = new byte[500];
                                                input.read(head);

                                                ByteBuffer buffer = ByteBuffer
                                                        .wrap(head);
                                                int seconds = 0;
                                                // Byte order must be set before getInt. With the
                                                // big-endian default, bytes 01 00 00 00 at offset
                                                // 256 would read as 16777216 instead of 1.
                                                buffer.order(ByteOrder.LITTLE_ENDIAN);

                                                // 文件头中的起止时间为秒数
                                                seconds = buffer.getInt(256);
                                                starttime = ft.format(new Timestamp(
                                                        seconds * 1000L));

                                                seconds = buffer.getInt(260);
                                                endtime = ft.format(new Timestamp(
                                                        seconds * 1000L));
                                                input.close();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // b_end becomes false before addMonitordata runs, so
                                            // messages the network layer posts while the upload
                                            // runs are not dropped by the b_end checks in cases 2,
                                            // 13 and 36.
                                            b_end = false;
                                            uAdapter.SetCurItem(n_cur);
                                            uAdapter.notifyDataSetChanged();
                                            CommFunction.SaveLog("上传数据调用 addMonitordata",12);
                                            // A return value of -2 is treated as "request
                                            // accepted, upload in progress" and shows the spinner.
                                            // Any other value undoes the in-progress state and
                                            // reports failure.
                                            if (myApp.netConnect
                                                    .addMonitordata(mHandler,
                                                            1,
                                                            "CCS-10320130810134",
                                                            filenames
                                                                    .get(n_cur),
                                                            (int) new File(
                                                                    paths.get(n_cur))
                                                                    .length(),
                                                            starttime,
                                                            endtime, username,
                                                            userage,
                                                            city,
                                                            contactmobile,
                                                            committype,
                                                            usersex) == -2) {
                                                addpBar();
                                            } else {
                                                removepBar();
                                                b_end = true;
                                                uAdapter.SetCurItem(-1);
                                                uAdapter.notifyDataSetChanged();
                                                Toast.makeText(
                                                        Upload.this,
                                                        "MESSAGE_QUERYFILE_INFO上传失败，请稍候再试！",
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                            uAdapter.SetMsgHandler();
                                            CommFunction.SaveLog("上传数据调用 addMonitordata完成",12);
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {

                                        // Cancel restores mShowing to true so the dialog closes,
                                        // even if a failed check earlier had set it to false.
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                            try {
                                                Field field = dialog.getClass()
                                                        .getSuperclass()
                                                        .getDeclaredField(
                                                                "mShowing");
                                                field.setAccessible(true);
                                                // 将mShowing变量设为true，使对话框可以关闭
                                                field.set(dialog, true);
                                            } catch (Exception e) {

                                            }
                                            uAdapter.SetMsgHandler();
                                        }
                                    }).show();
                    break;

                case 2:
                    // A stopped upload also ends with this message; its file stays.
                    if (b_end) {
                        break;
                    }
                    // Ends a successful upload: closes the progress dialog, deletes the uploaded
                    // local file at cur_path, then rescans the folder and re-sorts so the deleted
                    // row disappears.
                    removepBar();
                    uploadProgressDialog.setMessage("文件上传完毕");
                    uploadProgressDialog.dismiss();
                    Toast.makeText(Upload.this, "已成功上传文件", Toast.LENGTH_SHORT)
                            .show();

                    b_end = true;
                    uAdapter.SetCurItem(-1);

                    // 先删除本地文件
                    DeleFile(cur_path);

                    // The rescan always starts from m_elrevanPath, whatever path held before.
                    path = m_elrevanPath;

                    filenames.clear();
                    paths.clear();
                    tmpFiles.clear();

                    SearchFilelist(path, time_begin);
                    SortFile();
                    uAdapter.notifyDataSetChanged();
                    break;

                case 4:
                    break;

                case 13:
                    // A b_end of true means the upload was stopped or has finished, so late
                    // messages from netConnect are ignored here and in cases 2 and 36.
                    if (b_end) {
                        break;
                    }
                    // cur_path was set when this upload started; the list may have been
                    // rescanned since.
                    upload = (String) msg.obj;
                    // The String in msg.obj goes to netConnect.sendfile together with the
                    // remembered cur_path, and progress then comes back through this same handler.
                    myApp.netConnect.sendfile(upload,
                            cur_path, mHandler);
                    break;

                // Moves the horizontal upload bar to msg.arg1, in the units set by case 40.
                case 38:
                    uploadProgressDialog.setProgress(msg.arg1);

                    break;

                case 39:
                    break;

                // Shows the upload dialog with msg.arg1 as its maximum. The format labels both
                // numbers as MB, and the arg values are shown as they arrive.
                case 40:
                    pb_upload_max = msg.arg1;
                    uploadProgressDialog.setMax(pb_upload_max);
                    uploadProgressDialog
                            .setProgressNumberFormat("%1d MB / %2d MB");
                    uploadProgressDialog.show();
                    break;

                // Ends the upload whatever the result. arg1 of -1 means msg.obj holds an error
                // text, and any other arg1 is shown as a byte count. This case does not check
                // b_end.
                case 3:
                    removepBar();

                    b_end = true;
                    uAdapter.SetCurItem(-1);
                    uAdapter.notifyDataSetChanged();

                    if (msg.arg1 == -1) {
                        Toast.makeText(Upload.this, msg.obj.toString(),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Upload.this,
                                "已成功上传：" + msg.arg1 + "字节",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Shows the failure text from msg.obj in a dialog and marks the upload finished.
                // The spinner and the highlighted row are not reset here.
                case 36:
                    if (b_end) {
                        break;
                    }
                    b_end = true;
                    new AlertDialog.Builder(Upload.this)
                            .setTitle("失败")
                            .setMessage(
                                    "上传数据失败，错误信息：\r\n"
                                            + msg.obj)
                            .setNegativeButton("确定", null).show();
                    break;

                // After a sync finishes, the user is asked whether to delete the collected files
                // from the device. Confirming runs deleteFromECG_OnClickListener.
                case MESSAGE_SYNC_COMPLETE:
                    syncCompleted = true;
                    new AlertDialog.Builder(Upload.this)
                            .setTitle("提示1")
                            .setMessage(
                                    "同步完毕，" + "开始删除心电监测仪上的采集文件？")
                            .setPositiveButton("确定",
                                    deleteFromECG_OnClickListener).show();
                    break;

                // msg.obj is turned into a String and parsed as an int, so a non-numeric object
                // throws NumberFormatException here.
                case MESSAGE_SYNC_PROGRESS:
                    String num = String.valueOf(msg.obj);
                    pb_otg.setProgress(Integer.parseInt(num));
                    break;

                // Any other message code is shown to the user as a number, and the spinner is
                // removed.
                default:
                    Toast.makeText(Upload.this, msg.what + "", Toast.LENGTH_LONG).show();
                    removepBar();
                    break;
            }
        }
    };

    /**
     * Deletes the local file chosen in MESSAGE_ITEM_DELE, then rebuilds the list with the current
     * date filter. The steps are clear lists, SearchFilelist, then SortFile.
     */
    private DialogInterface.OnClickListener del_OnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int arg1) {
            uAdapter.SetMsgHandler();

            DeleFile(cur_path);
            path = m_elrevanPath;
            filenames.clear();
            paths.clear();
            tmpFiles.clear();
            SearchFilelist(path, time_begin);
            SortFile();
            uAdapter.notifyDataSetChanged();
            Toast.makeText(Upload.this, "文件已删除！", Toast.LENGTH_SHORT).show();

        }
    };

    /**
     * Deletes every file in tmpOtgFiles from the USB device, but only while m_usbState says the
     * device is attached. Files are counted by DeleFile(UsbFile), which returns true unless delete
     * threw.
     */
    private DialogInterface.OnClickListener deleteFromECG_OnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int arg1) {
            if (!m_usbState) {
                Toast.makeText(Upload.this, "与设备断开连接，未执行删除心电监测仪采集文件命令！",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            int otgCount = tmpOtgFiles.size();
            int deletedCount = 0;
            for (int i = 0; i < otgCount; i++) {
                if (DeleFile(tmpOtgFiles.get(i))) {
                    deletedCount++;
                }
            }
            // With three files deleted the message reads as a three-file success. With none
            // deleted the toast text is empty.
            String message = deletedCount > 0 ? "删除"
                    + String.valueOf(deletedCount) + "个设备采集文件成功！" : "";

            Toast.makeText(Upload.this, message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Builds time_begin as yyyyMMdd. DatePicker months start at zero, so they get +1 first. Month
     * index 2 becomes 3 and is padded to "03", and day 5 becomes "05", so the string is the
     * four-digit year followed by "0305". The button shows the same date unpadded, separated by
     * dashes.
     */
    private DatePickerDialog.OnDateSetListener time_OnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {

            mYear = arg1;
            mMonthOfYear = arg2 + 1;
            mDayOfMonth = arg3;

            time_begin = "" + mYear;
            if (mMonthOfYear < 10) {
                time_begin += "0";
            }
            time_begin += mMonthOfYear;
            if (mDayOfMonth < 10) {
                time_begin += "0";
            }
            time_begin += mDayOfMonth;

            bt_time.setText(mYear + "-" + mMonthOfYear + "-" + mDayOfMonth);
        }
    };

    /**
     * Opens a date picker on today's date. Calendar.MONTH is zero-based, which is what
     * DatePickerDialog expects, so no adjustment is needed here.
     */
    private View.OnClickListener time_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Calendar calendar = Calendar.getInstance();
            mYear = calendar.get(Calendar.YEAR);
            mMonthOfYear = calendar.get(Calendar.MONTH);
            mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            dpd = new DatePickerDialog(Upload.this,
                    time_OnDateSetListener, mYear, mMonthOfYear,
                    mDayOfMonth);
            dpd.show();
        }
    };

    /**
     * Asks for confirmation before writing the clock file. SaveTiming runs only from the positive
     * button.
     */
    private View.OnClickListener bt_timing2_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            m_isRunTiming = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(Upload.this);
            builder.setTitle("是否校时？");
            builder.setMessage("选“确定”则对设备校时，“取消”则返回。如果选“确定”校时成功之后，需要立即启动设备才可生效！");
            builder.setPositiveButton("确定", SaveTiming_OnClickListener);
            builder.setNegativeButton("取消", null);
            builder.setCancelable(false);
            builder.show();
        }
    };

    // 校时
    private DialogInterface.OnClickListener SaveTiming_OnClickListener = new DialogInterface.OnClickListener() {

        // Runs SaveTiming on the UI thread, so the USB writes block the screen until they finish.
        @Override
        public void onClick(DialogInterface dialog, int arg1) {
            m_isRunTiming = true;

            SaveTiming();
        }
    };

    // 校时 写  time.txt
    private Boolean SaveTiming() {
        // -------------------------------------
        // USB OTG STUFF
        // -------------------------------------
        FileSystem usbFs = null;
        // Writes the phone's current time as yyyyMMddHHmmss into time.txt at the root of the first
        // partition of the first non-null device. It then stops, so other devices are not touched.
        // This uses a local usbFs, not the usbFs field.
        UsbMassStorageDevice[] devices;

        try {
            devices = UsbMassStorageDevice.getMassStorageDevices(this);

            for (UsbMassStorageDevice dev : devices) {

                if (dev != null) {
                    dev.init();
                    List<Partition> mPartitionList = dev.getPartitions();
                    // If the first device has no partitions, the method returns false without any
                    // message to the user.
                    if (mPartitionList.size() == 0)
                        return false;

                    usbFs = mPartitionList.get(0).getFileSystem();

                    UsbFile root = usbFs.getRootDirectory();

                    // Any existing root entry whose trimmed, lower-cased name is time.txt is
                    // deleted first, so createFile below does not collide with an older copy.
                    for (UsbFile usbFile : root.listFiles()) {
                        String temp = usbFile.getName().trim().toLowerCase();
                        if ("time.txt".equals(temp)) {
                            DeleFile(usbFile);
                        }

                    }

                    UsbFile usbFile = root.createFile("time.txt");

                    SimpleDateFormat ft = new SimpleDateFormat(
                            "yyyyMMddHHmmss");
                    String str = ft.format(new Date());
                    OutputStream out = UsbFileStreamFactory
                            .createBufferedOutputStream(usbFile, usbFs);
                    // getBytes uses the platform charset. The timestamp contains only ASCII
                    // digits, so each character becomes one byte.
                    out.write(str.getBytes());
                    out.close();
                    dev.close();

                    ShowDialogMsg("提示", "校时成功" + str
                            + ",请取下心电检测仪，立即开机 校时才可生效！ ");
                    break;

                }
            }

        } catch (Exception e) {
            // Any failure in init, listing, creation or writing ends here. dev.close is not
            // reached, and the user sees the failure dialog.
            ShowDialogMsg("提示", "校时失败 ");
            return false;
        }

        return true;
    }

    /**
     * Appends content plus a newline to fileName, creating the file if it is missing. I/O errors
     * are only printed.
     */
    private void WriteToFile(String fileName, String content) {
        try {
            File file = new File(fileName);
            FileWriter writer = new FileWriter(file, true);
            writer.write(content + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects mount points by running mount and reading its output line by line. The primary
     * external storage path is added last if it is not already listed.
     */
    public static List<String> getAllExternalSdcardPath() {
        List<String> pathList = new ArrayList<String>();
        String firstPath = Environment.getExternalStorageDirectory().getPath();
        Log.d("elrevan", "getAllExternalSdcardPath , firstPath = " + firstPath);
        try {
            // 通过 mount 命令列出已挂载的存储
            InputStream is = Runtime.getRuntime().exec("mount").getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                // Lines containing any of these substrings are skipped before the file-system
                // check. The matches are plain substrings, so for example "sys" also excludes any
                // line that contains "system".
                if (line.contains("proc") || line.contains("tmpfs") || line.contains("asec")
                        || line.contains("secure") || line.contains("system") || line.contains("cache")
                        || line.contains("sys") || line.contains("data") || line.contains("shell")
                        || line.contains("root") || line.contains("acct") || line.contains("misc")
                        || line.contains("obb")) {
                    continue;
                }
                // Keeps fat, fuse or ntfs lines. The third space-separated token is added in its
                // original case when its lower-cased form contains media_rw.
                if (line.contains("fat") || line.contains("fuse") || line.contains("ntfs")) {
                    String[] items = line.split(" ");
                    if (items != null && items.length > 2) {
                        String mountPath = items[2].toLowerCase(Locale.getDefault());
                        if (mountPath != null && !pathList.contains(mountPath)
                                && mountPath.contains("media_rw")) {
                            pathList.add(items[2]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!pathList.contains(firstPath)) {
            pathList.add(firstPath);
        }
        return pathList;
    }

    /**
     * Uses reflection on the hidden StorageManager.getVolumeList and the StorageVolume getters,
     * because these methods are not part of the public API.
     */
    public static String getStoragePath(Context context, String keyword) {
        String targetPath = "";
        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClass.getMethod("getPath");
            // getVolumeList returns an array of StorageVolume objects, so java.lang.reflect.Array
            // is used to walk it without a compile-time type.
            Object result = getVolumeList.invoke(storageManager);
            int length = Array.getLength(result);
            Method getUserLabel = storageVolumeClass.getMethod("getUserLabel");
            for (int i = 0; i < length; i++) {
                Object storageVolume = Array.get(result, i);
                String userLabel = (String) getUserLabel.invoke(storageVolume);
                String volumePath = (String) getPath.invoke(storageVolume);
                // All matching paths are joined. For example, labels "A" and "B" with paths "/p1"
                // and "/p2" give "/p1/p2". No match, or a reflection failure, returns "".
                if (userLabel.contains(keyword)) {
                    targetPath = targetPath + volumePath;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return targetPath;
    }

    /**
     * Leaves for FunctionSel and finishes this activity. A running upload first gets its handler
     * set to null through netConnect.SetHandler, so later upload messages do not reach this
     * finished activity.
     */
    private View.OnClickListener return_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!b_end) {
                myApp.netConnect.SetHandler(null);
            }
            Intent intent = new Intent();
            intent.setClass(Upload.this, FunctionSel.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Rescans the local folder when no sync is running. Logged-in users of any type other than "1"
     * without a bound device (ecg_equipmentid "0") get a warning toast but are still scanned.
     */
    private View.OnClickListener query_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (myApp.b_login && !myApp.type.equals("1")) {
                if ("0".equals(myApp.ecg_equipmentid)) {
                    Toast.makeText(Upload.this, "登录用户未绑定设备！", Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                path = m_elrevanPath;
            }

            path = m_elrevanPath;

            // 查询之前先清空列表
            filenames.clear();
            paths.clear();
            tmpFiles.clear();
            // The OTG lists are emptied as well, so a device read after this starts from an empty
            // tmpOtgFiles.
            otgPaths.clear();
            tmpOtgFiles.clear();

            Log.i("upload", "syncCompleted=" + String.valueOf(syncCompleted));
            // While a sync runs, the lists stay empty because they were just cleared above. The
            // empty-result toast below then also appears.
            if (syncCompleted) {
                SearchFilelist(path, time_begin);
                SortFile();
                uAdapter.notifyDataSetChanged();
                Toast.makeText(Upload.this, "查询完毕！", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(Upload.this, "正在同步文件，请稍后再试！", Toast.LENGTH_SHORT).show();
            }

            if (filenames.size() == 0) {
                Toast.makeText(Upload.this, "查询完毕，无监测数据！", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    /**
     * Opens the login screen, or the account screen when already logged in, without finishing this
     * activity. onResume refreshes the button text on return.
     */
    private View.OnClickListener login_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!b_end) {
                myApp.netConnect.SetHandler(null);
            }
            Intent intent = new Intent();
            if (!myApp.b_login) {
                intent.setClass(Upload.this, UserLogin.class);
            } else {
                intent.setClass(Upload.this, UserUpdate.class);
            }
            startActivity(intent);

        }
    };
    /**
     * Cancelling the delete confirmation only calls uAdapter.SetMsgHandler(), the same call that
     * every exit of the upload case makes.
     */
    private DialogInterface.OnClickListener cancel_OnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int arg1) {
            // NG：取消,自动解锁
            uAdapter.SetMsgHandler();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Decodes the remaining bytes of mBuf as UTF-8 through a read-only view, so mBuf's own
     * position is left unchanged. A malformed sequence makes the decoder throw, and "" is
     * returned.
     */
    public static String getString(ByteBuffer mBuf) {
        try {
            Charset cs = Charset.forName("UTF-8");
            CharsetDecoder cd = cs.newDecoder();
            CharBuffer cb = cd.decode(mBuf.asReadOnlyBuffer());
            return cb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    // 按键改写
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the return button: it detaches a running upload's handler, opens
        // FunctionSel and finishes. Returning true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!b_end) {
                myApp.netConnect.SetHandler(null);
            }
            Intent intent = new Intent();
            intent.setClass(Upload.this, FunctionSel.class);
            startActivity(intent);
            finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds filenames and paths from tmpFiles, newest first, by insertion. Each name is
     * compared as a number after removing "_" and ".rcd".
     */
    private void SortFile() {
        if (tmpFiles == null || tmpFiles.size() == 0
                || filenames == null || paths == null)
            return;

        filenames.clear();
        paths.clear();

        // The first scanned file is placed without any comparison, and every later file is
        // inserted relative to the rows already placed.
        filenames.add(tmpFiles.get(0).getName());
        paths.add(tmpFiles.get(0).getPath());

        for (int i = 1; i < tmpFiles.size(); i++) {
            for (int j = 0; j < filenames.size(); j++) {
                try {
                    String a = filenames.get(j).replace("_", "")
                            .replace(".rcd", "");
                    String b = tmpFiles.get(i).getName().replace("_", "")
                            .replace(".rcd", "");
                    // Example: after "10_5.rcd" (105) is placed, "20_1.rcd" (201) is greater, so
                    // it is inserted at index 0 and the list becomes 201, 105. A value equal to a
                    // row is placed after it, because only a strictly greater value inserts.
                    if (Long.parseLong(b) > Long.parseLong(a)) {
                        filenames.add(j, tmpFiles.get(i).getName());
                        paths.add(j, tmpFiles.get(i).getPath());
                        break;
                    } else if (j == filenames.size() - 1) {
                        filenames.add(tmpFiles.get(i).getName());
                        paths.add(tmpFiles.get(i).getPath());
                        break;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
        return;
    }

    /**
     * The tag lookup keeps the spinner from being added twice, because adding a view that already
     * has a parent throws IllegalStateException.
     */
    public void addpBar() {
        if (rl.findViewWithTag("pBar") == null)
            rl.addView(pBar);
    }

    public void removepBar() {
        if (rl.findViewWithTag("pBar") != null) {
            rl.removeView(pBar);
        }
    }

    /**
     * Recursively collects files under path into tmpFiles. A file is kept only if its first eight
     * characters parse as a number that is not below the yyyyMMdd filter. A missing folder or an
     * unreadable listing adds nothing.
     */
    private void SearchFilelist(String path, String time_begin) {
        long b_time = 0;
        // A filter that does not parse becomes 0, and then no file is excluded by date.
        if (time_begin != null) {
            try {
                b_time = Long.parseLong(time_begin);
            } catch (Exception e) {
                b_time = 0;
            }
        }

        File dir = new File(path);
        if (!dir.exists())
            return;

        File[] files = dir.listFiles();
        if (files == null) {
            Log.i("search", "files null");
            return;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                SearchFilelist(files[i].getPath(), time_begin);
                continue;
            }
            try {
                // A name shorter than eight characters makes substring throw, and a name starting
                // with non-digits makes parseLong throw. Either way the file is skipped. With the
                // filter 20240301, a name starting 20240229 is skipped and one starting 20240301
                // is kept.
                long m_time = Long.parseLong(files[i].getName().substring(0, 8));
                if (b_time > 0 && m_time < b_time)
                    continue;
            } catch (Exception e2) {
                continue;
            }
            tmpFiles.add(files[i]);
        }

    }

    /**
     * Lists the USB directory that path names below dir, appending dated files to tmpOtgFiles with
     * the same eight-character date rule as SearchFilelist. Any failure along the way is logged
     * and the walk stops for that branch.
     */
    private void SearchOtgFilelist(UsbFile dir, String path, String time_begin) {

        long b_time = 0;
        try {
            if (time_begin != null) {
                b_time = Long.parseLong(time_begin);
            }
        } catch (Exception e) {
            b_time = 0;
        }
        try {
            // Walking stops at the first empty segment, so path "" leaves usbFile at dir. "ecg" is
            // resolved with dir.search("ecg") and then listed.
            final String[] tmp_path = path.split("/");

            UsbFile usbFile = dir;
            for (String uPath : tmp_path) {
                if (uPath.length() == 0) {
                    break;
                }
                usbFile = usbFile.search(uPath);
            }
            UsbFile files[] = usbFile.listFiles();
            for (final UsbFile file : files) {
                if (file.isDirectory()) {
                    // Subfolders are searched by passing the current folder and the child's name,
                    // so each level resolves one segment relative to its parent.
                    SearchOtgFilelist(usbFile, file.getName(), time_begin);
                    continue;
                }
                try {
                    long m_time = Long.parseLong(file.getName().substring(0, 8));
                    if (b_time > 0 && m_time < b_time)
                        continue;
                } catch (Exception e2) {
                    continue;
                }

                tmpOtgFiles.add(file);
            }
        } catch (Exception e) {
            Log.e("SearchOtgFilelist", "目标文件夹不存在" + path);
        }
        return;
    }

    /**
     * Deletes the local file at path and ignores the boolean result and any exception, so callers
     * cannot tell whether the file is gone.
     */
    public void DeleFile(String path) {
        try {
            File file = new File(path);
            file.delete();
            System.gc();
        } catch (Exception e) {

        }
    }

    /**
     * Returns true when usbFile.delete() returns without throwing and false when it throws. The
     * count in deleteFromECG_OnClickListener depends on this.
     */
    public boolean DeleFile(UsbFile usbFile) {
        boolean isSuccess = false;
        try {
            usbFile.delete();
            System.gc();
            System.gc();
            System.gc();
            isSuccess = true;
            Log.i("usbFile delete", "delete success");
        } catch (Exception e) {
            isSuccess = false;
            Log.e("usbFile delete", "delete error");
            e.printStackTrace();
        }

        return isSuccess;
    }


    /**
     * Clears every list and the view on each return to the screen, so rows are shown again only
     * after a query or a finished sync. It also refreshes the login button label.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (myApp.b_login && !myApp.type.equals("1")) {
            path = m_elrevanPath + myApp.ecg_equipmentid + "/";
        } else {
            path = m_elrevanPath;
        }
        // From here on, path is m_elrevanPath. readDevice passes this field to OTGSyncTask as the
        // copy target.
        path = m_elrevanPath;
        filenames.clear();
        paths.clear();
        tmpFiles.clear();

        otgPaths.clear();
        tmpOtgFiles.clear();
        uAdapter.notifyDataSetChanged();

        if (myApp.b_login) {
            bt_login.setText(myApp.s_CurUser);
        } else {
            bt_login.setText(R.string.s_login);
        }

    }

    /**
     * One receiver handles two registrations: attach/detach by action string, and the app's own
     * permission broadcast. Both must exist before readUDiskDevsList requests permission.
     */
    private void registerUDiskReceiver() {
        IntentFilter intent = new IntentFilter();
        intent.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        intent.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        registerReceiver(mOtgReceiver, intent);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(mOtgReceiver, filter);
    }

    private static final String ACTION_USB_PERMISSION = "elrevan.Health365Mobile.USB_PERMISSION";
    /**
     * Filled by readUDiskDevsList. getUsbMass searches it when a permission result arrives.
     */
    private UsbMassStorageDevice[] storageDevices;

    /**
     * Enumerates attached mass-storage devices. Devices that already have permission are read at
     * once, and the others get a permission request whose answer arrives as ACTION_USB_PERMISSION
     * in mOtgReceiver.
     */
    private void readUDiskDevsList() {
        // -------------------------------------
        // USB OTG STUFF
        // -------------------------------------

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        storageDevices = UsbMassStorageDevice.getMassStorageDevices(Upload.this);// 获取存储设备

        // Request code 0 and an empty-flag Intent with the fixed action, so each request reuses
        // the same broadcast.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(Upload.this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        for (UsbMassStorageDevice device : storageDevices) {
            if (usbManager.hasPermission(device.getUsbDevice())) {// 先判断是否有权限

                readDevice(device);
            } else {// 没有权限，进行申请
                usbManager.requestPermission(device.getUsbDevice(), mPermissionIntent);
            }
        }
        if (storageDevices.length == 0) {
            Log.i("readUDiskDevsList", "无可用u盘设备");
        }

        Log.i("readUDiskDevsList", "读取设备结束");
    }


    private UsbFile usbRootDir;
    private UsbMassStorageDevice getUsbMass(UsbDevice udiskDev_add) {
        // storageDevices must have been filled by readUDiskDevsList first. A device not in that
        // array gives null, and the failure inside readDevice is then caught there.
        for (UsbMassStorageDevice storageDevice : storageDevices) {
            if (udiskDev_add.equals(storageDevice.getUsbDevice()))
                return storageDevice;
        }
        return null;

    }

    /**
     * Mounts the first partition of device, logs its space figures, fills tmpOtgFiles by searching
     * from the root, and then starts OTGSyncTask to copy into path. A null device or a missing
     * partition throws and is only logged.
     */
    private void readDevice(UsbMassStorageDevice device) {
        // -------------------------------------
        // USB OTG STUFF
        // -------------------------------------

        CommFunction.SaveLog("readDevice-1  ",13);
        FileSystem fs = null;
        try {
            device.init();
            List<Partition> mPartitionList = device.getPartitions();

            // Only partition 0 is used. An empty partition list throws IndexOutOfBoundsException,
            // which the outer catch logs.
            Partition firstPartition = mPartitionList.get(0);
            fs = firstPartition.getFileSystem();
            String volumeLabel = fs.getVolumeLabel();
            Log.i("Capacity: ", fs.getCapacity() + "");
            Log.i("Occupied Space: ", fs.getOccupiedSpace() + "");
            Log.i("Free Space: ", fs.getFreeSpace() + "");
            Log.i("Chunk size: ", fs.getChunkSize() + "");
            usbRootDir = fs.getRootDirectory();
            Log.d("UPLOAD", "USB Root Dir: " + usbRootDir.getName());
            try {
                UsbFile[] tempFiles;
                // This listing is only logged. Its failure does not stop the sync.
                tempFiles = usbRootDir.search("").listFiles();
                for (UsbFile file : tempFiles) {
                    Log.e("1148", file.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            Toast.makeText(Upload.this,"开始同步OTG设备中的监控文件", Toast.LENGTH_SHORT).show();
            CommFunction.SaveLog("readDevice-开始调用SearchOtgFilelist ",13);
            // readDevice appends to tmpOtgFiles without clearing it. The lists are emptied by the
            // query button and onResume.
            SearchOtgFilelist(usbRootDir, "", time_begin);
            CommFunction.SaveLog("readDevice-共查到USB上有 " + String.valueOf(tmpOtgFiles.size()) + "个文件",13);
            // The sync copies into the activity field path. Since onResume, that field holds
            // m_elrevanPath.
            new OTGSyncTask().execute(path);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies tmpOtgFiles into basePath/ecg/unsend/ in the background. Progress arrives as
     * four-value updates, and when it finishes the task rescans the local list and asks about
     * deleting the device files.
     */
    class OTGSyncTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Set to true by copyOtgFileToPhone when any copy throws. onPostExecute then keeps the
         * device files and offers no delete.
         */
        private boolean m_ReadError;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("UPLOAD", "Prepraring to synchronize ...");
            syncProgressDialog.setMessage("共有"
                    + String.valueOf(tmpOtgFiles.size()) + "个文件");
            // Set on the UI thread before the copy starts, so the query button refuses to rescan
            // for the whole sync.
            syncCompleted = false;

        }

        @Override
        protected Boolean doInBackground(String... path) {
            Log.i("UPLOAD", "Copying ECG files from ECG to Phone ...");
            Log.i("UPLOAD", "Path: " + path[0]);
            return SyncOtgFileToPhone(path[0]);
        }

        /**
         * Returns true in every path. Per-file failures are reported only through m_ReadError.
         */
        private boolean SyncOtgFileToPhone(String basePath) {

            CommFunction.SaveLog("SyncOtgFileToPhone_31",13);
            m_repeatFile = false;
            m_ReadError = false;

            int otgCount = tmpOtgFiles.size();
            // The unsend folder is created only when there is something to copy. A mkdirs failure
            // is logged and the copies still go ahead.
            if (otgCount >= 1) {
                File unsendDir = new File(basePath + "/ecg/unsend/");
                if (!unsendDir.exists() && !unsendDir.mkdirs()) {
                    Log.e("UPLOAD", "mkdirs error," + basePath
                            + "ecg/unsend/");
                } else {
                    Log.i("UPLOAD", "mkdirs end," + basePath
                            + "ecg/unsend/");
                }
            }

            // Files are copied from the last found to the first. The progress index i is each
            // file's position in tmpOtgFiles.
            for (int i = otgCount - 1; i >= 0; i--) {
                String destFilePath = basePath + "/ecg/unsend/"
                        + tmpOtgFiles.get(i).getName();
                File destFile = new File(destFilePath);
                // A destination that already exists is resumed by appending from its current
                // length. A new one is written from byte 0.
                if (!destFile.exists()) {
                    CommFunction.SaveLog("SyncOtgFileToPhone   copy  " + tmpOtgFiles.get(i).getName()+"文件",13);
                    copyOtgFileToPhone(tmpOtgFiles.get(i), destFilePath, i,
                            false);
                } else {
                    CommFunction.SaveLog("SyncOtgFileToPhone 续传  " + tmpOtgFiles.get(i).getName()+"文件", 13);
                    Log.e("UPLOAD", "destFile exists:" + destFilePath);
                    copyOtgFileToPhone(tmpOtgFiles.get(i), destFilePath, i,
                            true);
                }
                Log.i("UPLOAD", "File synchronized:" + (i + 1) + "/"
                        + otgCount);
            }
            CommFunction.SaveLog("SyncOtgFileToPhone_32 完成", 13);
            return true;
        }

        /**
         * values are {file index, bytes done, file size, phase}. Phase 1 starts a file: it sets
         * the maximum in bytes and shows the dialog. Phase 0 moves the bar.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.i("UPLOAD", "CALLBACK on Progress Update: " + values[0]);
            if (values[3] == 1) {
                syncProgressDialog.setMax(values[2]);
                syncProgressDialog.setMessage("正在加载第 " + (values[0] + 1)
                        + " 个文件，请稍候……");
                syncProgressDialog.show();
                CommFunction.SaveLog("onProgressUpdate   正在加载第  " + String.valueOf(values[0] + 1)+"文件",13);
            } else {
                // Bytes are shown as MB by dividing by 1024 twice. A file of 3145728 bytes with
                // 1048576 done shows "1.00MB/3.00MB".
                float maxMB = values[2] * 1.0f / 1024 / 1024;
                float cur = values[1] * 1.0f / 1024 / 1024;


                syncProgressDialog.setProgress(values[1]);
                syncProgressDialog.setProgressNumberFormat(String.format(
                        "%.2fMB/%.2fMB", cur, maxMB));
            }
            uAdapter.notifyDataSetChanged();
        }

        /**
         * Runs on the UI thread: it ends the sync, chooses the result dialog from m_usbState and
         * m_ReadError, and then rescans the local folder so the copied files appear.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            syncProgressDialog.setMessage("文件加载完毕");

            try {
                // Blocks the UI thread for one second before the dialog is dismissed.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            syncProgressDialog.dismiss();
            syncCompleted = true;
            // These lists are emptied here, on the UI thread that the list view reads them on, so
            // that the SearchFilelist call below starts from an empty tmpFiles.
            filenames.clear();
            paths.clear();
            tmpFiles.clear();
            if (result) {

                Log.i("UPLOAD", "All files Synchronized");
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        Upload.this);
                alertDialog.setTitle("提示2");
                m_repeatFile = false;
                // The message depends on the device still being attached and on no copy having
                // raised an exception. The confirm button deletes the device's files only when
                // every file was copied.
                if (tmpOtgFiles.size() > 0) {
                    if ((m_usbState) && !m_ReadError) {

                        alertDialog.setMessage("加载完成，开始删除心电监测仪上的采集文件!");
                    } else {

                        alertDialog.setMessage("设备断开，加载采集文件未完成,请不要上传，请重新插好设备，将文件同步完成!");
                    }
                } else {
                    alertDialog.setMessage("加载完成，设备上没有心电采集文件!");
                }
                // The confirm button is wired to deletion only while the device is still attached
                // and no copy failed. Otherwise it just closes the dialog.
                alertDialog.setPositiveButton("确定", (m_usbState && !m_ReadError)
                        ? deleteFromECG_OnClickListener : null);
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                Log.i("UPLOAD",
                        "An error occurred while synchronizing ECG files.");
                showToastMsg("文件加载失败");
            }
            SearchFilelist(path, time_begin);
            SortFile();
            uAdapter.notifyDataSetChanged();
        }

        /**
         * Copies one USB file to phonePath in 4096-byte blocks, appending from the local file's
         * current length when isContinueTransfer is set. It returns false only when something
         * outside the block loop throws.
         */
        public boolean copyOtgFileToPhone(UsbFile uFile, String phonePath,
                                          int curFileId, boolean isContinueTransfer) {


            try {
                int blockSize = 4096;
                long fileSize = uFile.getLength();
                // The phase-1 update opens the progress dialog for this file before any bytes
                // move.
                publishProgress(curFileId, 0, (int) fileSize, 1);
                Log.e("copyOtgFileToPhone", uFile.getLength() + "");
                CommFunction.SaveLog("copyOtgFileToPhone   1   ",13);
                long n = 0;
                // n is set past the file length at the start of the first pass, so the outer loop
                // body runs once.
                while (n < uFile.getLength()) {
                    n = uFile.getLength() + 100;
                    ByteBuffer byteBuffer = ByteBuffer.allocate(blockSize);
                    long size = uFile.getLength();
                    FileOutputStream outputStream = null;
                    try {
                        File destFile = new File(phonePath);
                        long pos = 0;
                        // When resuming, pos starts at the local length. If that already equals
                        // the source size, no block is read.
                        if (isContinueTransfer) {
                            outputStream = new FileOutputStream(destFile, true);
                            pos = destFile.length();
                        } else {
                            destFile.createNewFile();
                            outputStream = new FileOutputStream(destFile);
                            pos = 0;
                        }


                        // Each block's limit is min(4096, bytes left). For 10000 bytes the reads
                        // start at 0, 4096 and 8192 and copy 4096, 4096 and 1808 bytes.
                        while (pos < size) {
                            byteBuffer
                                    .limit((int) Math.min(byteBuffer.capacity(),
                                            size - pos));
                            // read fills the buffer up to its limit, and array() holds those bytes
                            // from index 0. outputStream.write therefore takes exactly limit
                            // bytes.
                            uFile.read(pos, byteBuffer);
                            byte[] bytes = byteBuffer.array();
                            outputStream.write(bytes, 0, byteBuffer.limit());
                            Log.i("copyOtgFileToPhone cycle", "" + pos);
                            byteBuffer.clear();
                            publishProgress(curFileId, (int) pos,
                                    (int) fileSize, 0);
                            // clear() resets the limit to the full 4096, so pos advances by 4096
                            // even after a short last block. That moves it to at least size, which
                            // ends the loop: in the example, pos reaches 12288 after the 1808-byte
                            // block.
                            pos += byteBuffer.limit();
                        }
                        outputStream.close();

                    } catch (IOException e) {
                        Log.e("copyOtgFileToPhone error", "error copying!", e);
                        // A read or write error marks the sync as failed and closes the partial
                        // file. The part already written stays, and a later sync resumes from its
                        // length.
                        m_ReadError = true;
                        try {
                            if (outputStream != null) outputStream.close();
                        } catch (IOException ce) {
                        }
                    }

                }

                // 保证进度条能够走完
                publishProgress(curFileId, (int) fileSize, (int) fileSize, 0);
                // Sleeps one second on the background thread after the final full-bar update.
                Thread.sleep(1000);
            } catch (Exception e) {
                Log.e("copyOtgFileToPhone error", "exception");
                e.printStackTrace();
                m_ReadError = true;
                return false;
            } finally {
                Log.e("copyOtgFileToPhone finally", "exception");
            }

            Log.e("copyOtgFileToPhone ",
                    "destFile filesize:" + new File(phonePath).length());
            CommFunction.SaveLog("copyOtgFileToPhone   2   ",13);
            return true;
        }

    }

    /**
     * Short toast on this activity. It is used by the USB receiver, the sync task and the
     * permission check.
     */
    private void showToastMsg(String msg) {
        Toast.makeText(Upload.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A dialog with a single OK button that cannot be cancelled by back or an outside touch.
     */
    private void ShowDialogMsg(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Upload.this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("确定", null);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    // 读取读取U盘文件
    private void readTxtFromUDisk(UsbFile uFile) {
        // Reads the USB file line by line into a StringBuilder and posts a MESSAGE_SYNC_PROGRESS
        // to mHandler. The reader is closed in finally whether or not reading failed.
        UsbFileInputStream inputS = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            inputS = new UsbFileInputStream(uFile);
            reader = new BufferedReader(new InputStreamReader(inputS));
            String readLine = "";
            while ((readLine = reader.readLine()) != null) {
                sb.append(readLine);
            }

            Message msg = mHandler.obtainMessage();
            msg.what = MESSAGE_SYNC_PROGRESS;
            msg.obj = readLine;

            mHandler.sendMessage(msg);

            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * On API 23 and above, a toast is shown for each missing storage permission, and then both are
     * requested together with request code 102. Earlier versions grant these at install time and
     * skip the check.
     */
    public void checkPermission() {
        boolean isGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
                showToastMsg("未授权写sd卡权限");
            }

            if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
                showToastMsg("未授权读sd卡权限");

            }

            Log.i("cbs", "isGranted == " + isGranted);
            if (!isGranted) {
                this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
            }
        }

    }

    /**
     * Runs the same rescan steps as a delete or a finished upload: reset path, clear lists,
     * SearchFilelist with the date filter, SortFile, then refresh the adapter.
     */
    private void updateFileListView() {

        path = m_elrevanPath;
        filenames.clear();
        paths.clear();
        tmpFiles.clear();
        SearchFilelist(path, time_begin);
        SortFile();
        uAdapter.notifyDataSetChanged();
    }

}
