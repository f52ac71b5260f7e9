package alterio.phone.fixed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.ResourceUtil;

import alterio.phone.message.PhoneMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the repair, device-info and log dialogs, all resolved through ResourceUtil by name.
 */
public class PhoneFixed implements AdapterView.OnItemClickListener{
	private Context context;
	private ListViewAdapter adapter;
	private List<PhoneInfo> list = new ArrayList<PhoneInfo>();
	private ListView mListView;
	/**
	 * These ids select the dialog kind in showDialog.
	 */
	private static final int XIUFU = 0x01;
	private static final int XINXI = 0x02;
	private static final int RIZHI = 0x03;
	private static final int QUXIAO = 0x04;
	private LinearLayout layout;
	private String url;

	private Handler mHandler;
	public PhoneFixed(Context ctx,Handler mHandler) {
		this.context = ctx;
		this.mHandler = mHandler;
	}
	public void FixedGame()
	{
		// Everything under the SD card's "xuanqu" folder is deleted recursively.
		String SDcardDIr = AutoUpdate.getSDPath()+"/xuanqu";
		File dirs = new File(SDcardDIr);
		if(dirs.exists()){
			deleteFile(dirs);
		}else {
			Log.e("Unity", "不存在xuanqu目录。");
		}
		
	}
	private void getData() {
		list.clear();
		PhoneInfo phone1 = new PhoneInfo();
		phone1.setPhoneID("1");
		phone1.setPhoneTitle("LOG日志");
		list.add(phone1);
		
	}
	
	private void deleteFile(File file) {
		if (file.isFile()) {
			// The result of delete is ignored; a file that can't be removed is skipped without
			// notice.
			file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			
			// listFiles returns null on an I/O error, so the null check avoids a crash there.
			if(files != null && files.length != 0){
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			// The directory is deleted only after its children, since a non-empty directory can't
			// be removed.
			file.delete();
		}
	}
	/**
	 * Despite its name, this reads a file from the filesystem and returns "" if the file is
	 * missing or reading fails.
	 */
	private String getFromAssets(String fileName) {
		String Result = "";
		FileInputStream in = null;
		BufferedReader buf = null;
		try {
			Log.e("Unity", "====================getFromAssets============"+fileName);
			File file = new File(fileName);
			if (file.exists()) {
				in = new FileInputStream(file);
			} else {
				return Result;
			}
			if (in != null) {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = in.read(buffer)) != -1) {
					// Each 1024-byte chunk is decoded on its own with the default charset, so a
					// multi-byte character split across chunks is garbled.
					String chunk = new String(buffer, 0, length);
					// String concatenation copies the whole result on every chunk, so a large log
					// costs quadratic time.
					Result = Result + chunk;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return Result;
	}
	
	
	public void showChooseOptions() {
		Log.e("Unity", "getdialog----->");
		// Set here so the log dialog reads this path; showDialog with RIZHI needs url set by this
		// method first.
		url = AutoUpdate.getSDPath() + "/xuanqu/lwts/Logs/DebugLog_1.txt";
		final CharSequence[] item = { "Log日志", "手机信息", "问题修复" };
		AlertDialog.Builder buide = new AlertDialog.Builder(context);
		buide.setTitle("提示");
		buide.setCancelable(false);
		buide.setItems(item, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// The array position decides the action: 0 shows the log, 1 device info, 2 repair.
				case 0:
					showDialog("日志", "Log日志", RIZHI);
					break;
				case 1:
					showDialog("信息", "本机信息", XINXI);
					break;
				case 2:					
					showDialog("修复", "修复需要清理并重新下载资源，请在wifi网络环境下进行，", XIUFU);
					break;
				default:
					break;
				}

			}
		});
		buide.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialogs = buide.create();
		dialogs.show();

	}
	public void showDialog(String title,final String message,int id) {
		AlertDialog.Builder dialogs = new AlertDialog.Builder(context);
		dialogs.setTitle(title);
		dialogs.setMessage(message);
		switch(id)
		{
		case  XIUFU:
			dialogs.setNegativeButton("取消", null);
			dialogs.setPositiveButton("确定修复",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								// The handler gets message 2 before the deletion and 1 after it;
								// an exception in between is swallowed, so message 1 is then never
								// sent.
								mHandler.sendEmptyMessage(2);
								FixedGame();
								mHandler.sendEmptyMessage(1);
							}catch (Exception e) {
								
							}
							
							
						}
					}).start();
					
				}
			});
			dialogs.create().show();
			break;
			
		case XINXI:
			// The builder above is unused here; showLocalInformations creates its own dialog.
			showLocalInformations(getPhoneMessage(),getPhoneNei());
			break;
		case RIZHI:
			dialogs.setNegativeButton("取消", null);
			View view = getDataRizhi();
			dialogs.setView(view);
			TextView mess = (TextView) view.findViewById(ResourceUtil.getId(context, "fixedalertmessage"));
			mess.setText(message);
			TextView rizhi = (TextView) view.findViewById(ResourceUtil.getId(context, "fixedalertmessage1"));			
			// The log file is read on the UI thread, so a large file blocks the dialog from
			// opening.
			String s = getFromAssets(url);
			Log.e("Unity", "=============s=============="+s);
			rizhi.setText(s);
			dialogs.create().show();
			break;
		}
		
	}
	public  String getPhoneMessage()
	{
		PhoneMessage phonemessage = new PhoneMessage();
		String phoneMessage  = phonemessage.getPhoneMessage(context);
		return phoneMessage;
	}
	public  String getPhoneNei()
	{
		PhoneMessage phonemessage = new PhoneMessage();
		String phoneMessage  = phonemessage.getPhoneNeic(context);
		return phoneMessage;
	}
	private View getDataRizhi(){
		
		View v = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "ddl_fixed_alertdialog")
				, null);
		
		
		return v;
		
	}
	protected void showLocalInformations(String message,String mess) {
		View v = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "ddl_fixed_alertdialog")
				, null);
		TextView tv = (TextView) v.findViewById(ResourceUtil.getId(context, "fixedalertmessage"));
		tv.setText(message);
		TextView tv2 = (TextView) v.findViewById(ResourceUtil.getId(context, "fixedalertmessage1"));
		tv2.setText(mess);
		
		
		Dialog d = new AlertDialog.Builder(context).setTitle("本机信息").setView(v).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create();
		d.show();
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The positions here start at 1, unlike the 0-based ones in showChooseOptions, so position
		// 0 does nothing.
		switch(position)
		{
		case 1:
			showDialog("日志", "Log日志", RIZHI);
			break;
		case 2:	
			showDialog("信息", "本机信息", XINXI);
			break;
		case 3:
			showDialog("修复", "修复", XIUFU);
			break;
		
		}

	}
}
