/*
 * Runs a file browser on external storage in one of two modes: mode 1 saves the fileBody bytes
 * into the current directory, and mode 2 picks a certificate file and starts its import.
 * changeDirectory lists the directory with directories sorted before files and records where the
 * files begin in firstFileIndex. The click listener uses firstFileIndex to decide between
 * navigating and acting on a file. In mode 2, choosing a file opens a password dialog held in
 * alertDialog; DialogEnterPasswordOnBOkClick parses the file, checks it against the main
 * activity's certificate list and PIN state, then starts CMImportCertActivity. When that import
 * returns RESULT_OK, onActivityResult passes RESULT_OK on and closes this activity.
 */
package com.pelritec.android.cardmanageracr32;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CMFileDialogActivity extends Activity
{
 private int mode; // 1 - zapis, 2 - otwarcie pliku certyfikatu
 /**
  * Absolute path of the listed directory, set only by changeDirectory; null before the first
  * listing, which means the storage root.
  */
 private String cDir;
 private boolean showHiddenDirectories;
 /**
  * Name endings a file needs to be listed; null disables filtering and hides the file-type label.
  */
 private String [] showFileExtensions;
 /**
  * Endings accepted for a saved name; when none matches, the first is appended.
  */
 private String [] defaultExtensions;
 private byte [] fileBody;  // raw dane do zapisu do pliku
 private int firstFileIndex; // index pierwszego elementu listy bedacego plikiem, -1 gdy brak plikow
 //------------------------------------------------------------------------------------------------------------------------
 @Override
 public void onCreate(Bundle savedInstanceState) 
 {
  super.onCreate(savedInstanceState);

  this.setContentView(R.layout.filedialog);

  if (savedInstanceState == null)
  {
   final Bundle actParams = getIntent().getExtras();
   
   mode = actParams.getInt("mode", 0);
   showHiddenDirectories = actParams.getBoolean("showHiddenDirectories", false);
   showFileExtensions = actParams.getStringArray("showFileExtensions");
   defaultExtensions = actParams.getStringArray("defaultExtensions");
   String defaultFileName = actParams.getString("defaultFileName");
   if (defaultFileName != null)
    ((EditText) findViewById(R.id.ENewFileName)).setText(defaultFileName);
   fileBody = actParams.getByteArray("fileBody");
    
   // A null directory makes the changeDirectory call below start at the external storage root.
   cDir = null;
  } 
  else
   restoreInstanceState(savedInstanceState);

  switch (mode)
    {
     case 1: 
            {
             // save dialog
             setTitle(R.string.TFileSaveCertificateDialogName);
             final EditText eNewFileName = (EditText) findViewById(R.id.ENewFileName);
          eNewFileName.setVisibility(View.VISIBLE);
          final Button BFileDialogBOk = (Button) findViewById(R.id.BFileDialogBOk);
          BFileDialogBOk.setText(getText(R.string.BSave));
          break;
         }
     case 2:
            {
             // open dialog
          setTitle(R.string.TChooseFileCert);
          final EditText eNewFileName = (EditText) findViewById(R.id.ENewFileName);
          eNewFileName.setVisibility(View.GONE);
          final LinearLayout LLFileDialogBOk = (LinearLayout) findViewById(R.id.LLFileDialogBOk);
          LLFileDialogBOk.setVisibility(View.GONE);
          break;
         } 
    }
  
  if (showFileExtensions != null)
     {
   // Appends the patterns to the label's existing text, so {".p12", ".pfx"} gives "<label> *.p12;
   // *.pfx".
   String fTypeText = ((TextView)findViewById(R.id.TFileTypes)).getText()+" ";
   for (int i=0; i < showFileExtensions.length; i++)
    {
    if (i > 0)
     fTypeText += "; ";
    fTypeText += "*"+showFileExtensions[i]; 
      }
   ((TextView)findViewById(R.id.TFileTypes)).setText(fTypeText);
  }
  else
   ((TextView)findViewById(R.id.TFileTypes)).setVisibility(View.GONE);
  // Uses the restored directory after a restart, or the storage root on a fresh start.
  changeDirectory(cDir);
  
  final ListView fileList = (ListView) findViewById(R.id.LVFileList);
  fileList.setOnItemClickListener(fileListOnItemClickListener);
 }
 //------------------------------------------------------------------------------------------------------------------------
 @Override
 public void onSaveInstanceState(Bundle savedInstanceState)
 {
  savedInstanceState.putInt("mode", mode);
  savedInstanceState.putString("cDir", cDir);
  savedInstanceState.putBoolean("showHiddenDirectories", showHiddenDirectories);
  savedInstanceState.putStringArray("showFileExtensions", showFileExtensions);
  savedInstanceState.putStringArray("defaultExtensions", defaultExtensions);
  savedInstanceState.putByteArray("fileBody", fileBody);
  savedInstanceState.putInt("firstFileIndex", firstFileIndex);

  super.onSaveInstanceState(savedInstanceState);
 }
 //------------------------------------------------------------------------------------------------------------------------
 void restoreInstanceState(Bundle savedInstanceState)
 {
  mode = savedInstanceState.getInt("mode", 0);
  cDir = savedInstanceState.getString("cDir");
  showHiddenDirectories = savedInstanceState.getBoolean("showHiddenDirectories", false);
  showFileExtensions = savedInstanceState.getStringArray("showFileExtensions");
  defaultExtensions = savedInstanceState.getStringArray("defaultExtensions");
  fileBody = savedInstanceState.getByteArray("fileBody");
  // Overwritten by the changeDirectory call in onCreate, which recomputes it from the listing.
  firstFileIndex = savedInstanceState.getInt("firstFileIndex", 0);
 }
 //------------------------------------------------------------------------------------------------------------------------
 @Override
 public void onRestoreInstanceState(Bundle savedInstanceState)
 {
  super.onRestoreInstanceState(savedInstanceState);
  
  restoreInstanceState(savedInstanceState);
 }
 //------------------------------------------------------------------------------------------------------------------------
 void changeDirectory(String newDirectory)
 {
  File f;
  
  // ".." means the parent of cDir, so cDir must already be set when ".." is requested.
  if (newDirectory == null)
   f = Environment.getExternalStorageDirectory();
  else
   if (newDirectory.equals(".."))
   {
    f = new File(cDir);
    f = f.getParentFile();
   }
  else
   f = new File(newDirectory);
  
  cDir = f.getAbsolutePath();
  final TextView tCurrentDir = (TextView) findViewById(R.id.TCurrentDir);
  tCurrentDir.setText(f.toString());
  
  final File[] files = f.listFiles(new FileFilter()
  {
   public boolean accept(File file)
   {
    // Hidden entries are dropped, directories too unless showHiddenDirectories is set. Directories
    // are always kept otherwise, so the user can still navigate. A file is kept only if its name
    // ends with one of the extensions, compared case-insensitively; with no extension list, every
    // file is kept.
    if (file.isHidden() && !(showHiddenDirectories && file.isDirectory()))
     return false;
     
    if (!file.isDirectory())
    {
     if (showFileExtensions != null)
     {
      int i;  
         
         for (i=0; i < showFileExtensions.length; i++)
        {
         if (file.getName().toLowerCase().endsWith(showFileExtensions[i].toLowerCase()))
          break;
        }
 
         if (i == showFileExtensions.length)
          return false;
     }
    }
      
    return true;
   }
  });
  
  // listFiles returns null when the directory can't be read; the list then shows only the ".."
  // row, if any.
  if (files != null)
   Arrays.sort(files, new Comparator<File>() 
   {
    @Override
    public int compare(File lhs, File rhs) 
    {
     String lFileNameString = lhs.getName().toLowerCase(); 
      String rFileNameString = rhs.getName().toLowerCase();
     
     // Directories sort before files, and ties are ordered by lower-cased name, so the click
     // handler can treat everything before the first file as a directory.
     if (lhs.isDirectory() && (!rhs.isDirectory()))
      return -1;

     else if (!lhs.isDirectory() && (rhs.isDirectory()))
      return 1;

     return lFileNameString.compareTo(rFileNameString);
    }
   });
  
  List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

  int hasParrent = 0;
  // The ".." row is left out only at the external storage root, which keeps navigation from going
  // above it.
  if (!f.equals(Environment.getExternalStorageDirectory()))
  {
   HashMap<String, String> map = new HashMap<String, String>();
   map.put("name", "..");
   map.put("ico", Uri.parse("android.resource://com.pelritec.android.cardmanageracr32/"+R.drawable.folder).toString());
   fillMaps.add(map);
   
   hasParrent = 1;
  }
  
  firstFileIndex = -1;
  for (int i=0; files != null && i < files.length; i++)
  {
   HashMap<String, String> map = new HashMap<String, String>();
   map.put("name", files[i].getName()); 
   if (files[i].isDirectory())
    map.put("ico", Uri.parse("android.resource://com.pelritec.android.cardmanageracr32/"+R.drawable.folder).toString());
   else
   {
    // Records the first file's list position, counting the ".." row: with "..", two directories
    // and then a file, it is 2+1 = 3.
    if (firstFileIndex == -1)
     firstFileIndex = i+hasParrent;
    
    map.put("ico", Uri.parse("android.resource://com.pelritec.android.cardmanageracr32/"+R.drawable.file).toString());
   }
   fillMaps.add(map);
  }
 
  final ListView fileList = (ListView) findViewById(R.id.LVFileList);
  fileList.setAdapter(new SimpleAdapter(this, fillMaps, R.layout.filedialogitem, new String [] {"name", "ico"}, new int [] {R.id.TFileName, R.id.IFileIco}));
 }
 //------------------------------------------------------------------------------------------------------------------------
 private AdapterView.OnItemClickListener fileListOnItemClickListener = new AdapterView.OnItemClickListener()
 {
  public void onItemClick(AdapterView<?> parent, View v, int position, long id)
  {
   final TextView tFileName = (TextView)v.findViewById(R.id.TFileName);
   final String text = tFileName.getText().toString();
   
   // With no files, or at a position before the first file, the row is ".." or a directory, so the
   // click navigates instead of acting on a file.
   if ((firstFileIndex == -1) || (position < firstFileIndex))
   {
    if (text.equals(".."))
     changeDirectory(text);
    else
     changeDirectory(cDir+"/"+text);
   }
   else
    switch (mode)
    {
     case 1:
           {
         final EditText eNewFileName = (EditText)findViewById(R.id.ENewFileName);
         // In save mode, tapping a file only copies its name into the name field; nothing is
         // written until FileDialogBOk.
         eNewFileName.setText(text);
         break;
        }
     case 2:
           {
         // Kept in the field so DialogEnterPasswordOnBOkClick can read the password and dismiss
         // this dialog.
         alertDialog = new AlertDialog.Builder((Context)parent.getContext()).create();
         alertDialog.setMessage(getText(R.string.TEnterPasswordCertFile)+" "+text);
        
         LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View ePass = vi.inflate(R.layout.passwordedit, null);
         
         alertDialog.setView(ePass, 8, 0, 8, 4);
         alertDialog.show();

         // The lookup comes after show(), because the dialog's content is built when it is shown.
         final EditText eFilePassword = (EditText)alertDialog.findViewById(R.id.DialogEnterPasswordEditText);
         // The chosen file name is carried as the password field's tag, which the password handler
         // reads back.
         eFilePassword.setTag(text);

         alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

         break;
        }
    }
  } 
 };
 //------------------------------------------------------------------------------------------------------------------------
 AlertDialog alertDialog; 
 //------------------------------------------------------------------------------------------------------------------------
 public void FileDialogBOk(View view)
 {
  final EditText eNewFileName = (EditText) findViewById(R.id.ENewFileName);
  String fileName = eNewFileName.getText().toString();
  
  // Rejects an empty name, and also a name with nothing before its last dot, such as ".pfx".
  if (fileName.length() == 0)   
  {
   CMUtil.ToastWarning(this, (String)getText(R.string.ToFileNameNotEntered));
   return;
  }
  
  int dotIndex = fileName.lastIndexOf('.');
  String fileNameWithoutExt = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
  if (fileNameWithoutExt.length() == 0) 
  {
   CMUtil.ToastWarning(this, (String)getText(R.string.ToFileNameNotEntered));
   return;
  }
  
  String fName = cDir + "/" + fileName;
  
  // A name like "mycert" with defaultExtensions {".cer"} becomes "mycert.cer"; a name already
  // ending in any listed extension is kept as entered.
  if (defaultExtensions != null)
  {
   int i;
   
   for (i=0; i < defaultExtensions.length; i++)
   {
    if (fName.toLowerCase().endsWith(defaultExtensions[i].toLowerCase()))
     break;
   }
   
   if (i == defaultExtensions.length)
    fName += defaultExtensions[0];
  }
  
  File f = new File(fName);
  // Existing files are never overwritten; the user has to pick a new name.
  if (f.exists())
  {
   CMUtil.ToastWarning(this, (String)getText(R.string.ToFileAlreadyExists));
   return;  
  }
  
  try
  {
   final FileOutputStream fs = new FileOutputStream(f);
   try
   {
    fs.write(fileBody);
    fs.flush();
   }
   finally
   {
    // Closing in finally releases the file even when the write fails; the catch below then warns
    // and keeps the dialog open.
    fs.close();
   }
  }
  catch (Exception e)
  {
   CMUtil.ToastWarning(this, getString(R.string.TCertFileWriteError));
  
   return;
  }
  
  Intent resultIntent = new Intent();
  setResult(Activity.RESULT_OK, resultIntent);
  finish();
 }
 //------------------------------------------------------------------------------------------------------------------------
 public void DialogEnterPasswordOnBOkClick(View clickView)
 { 
  final EditText eFilePassword = (EditText)alertDialog.findViewById(R.id.DialogEnterPasswordEditText);
  final String password = eFilePassword.getText().toString(); 
  // Same view as the password field: the file name was stored there as its tag.
  final EditText eFileName = (EditText)alertDialog.findViewById(R.id.DialogEnterPasswordEditText);
  final String fileName = (String)eFileName.getTag();
  final InputStream certStream;
  try
  {
   certStream = new BufferedInputStream(new FileInputStream(cDir+"/"+fileName));  
  }
  catch (Exception e)
  {
   CMUtil.ToastWarning(this, (String)getText(R.string.ToCertFileReadError));
   return;
  }
  CMUtil.CertAndKey pfxRet = CMUtil.parsePfxFile(this, certStream, password);
  // A null result from parsePfxFile leaves the dialog open so the password can be entered again.
  if (pfxRet != null)
  {
   alertDialog.dismiss();

   if (CMMainActivity.certList != null)
   {
    int i; 
      // Compares the parsed certificate byte-for-byte with each one in the main activity's list
      // and refuses duplicates.
      for (i=0; i < CMMainActivity.certList.length; i++)
     if (Arrays.equals(CMMainActivity.certList[i], pfxRet.encodedCert))
      break;
    
    if (i < CMMainActivity.certList.length)
    {
     CMUtil.ToastWarning(this, getString(R.string.ToCertificateAlreadyExist));
     return;
    }
   }

      // Import is blocked while the token reports its user PIN as locked.
      if ((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_USER_PIN_LOCKED) != 0)
      {
      	CMUtil.ToastWarning(this, getString(R.string.ToCantImportCertPinLocked));
      }
      else
      {
     final Intent intent = new Intent(getApplicationContext(), CMImportCertActivity.class);
     intent.putExtra("mode", 1);
     intent.putExtra("certEncoded", pfxRet.encodedCert);
     intent.putExtra("keySerialized", pfxRet.serializedKey);
     
     // Request code 1 is the one onActivityResult matches to close this dialog after a successful
     // import.
     startActivityForResult(intent, 1);
  }
   }
 }
 //------------------------------------------------------------------------------------------------------------------------
 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data)
 {
  super.onActivityResult(requestCode, resultCode, data);

  // Results other than RESULT_OK leave the dialog open so another file can be chosen.
  if (resultCode == Activity.RESULT_OK) 
  {
   switch (requestCode) 
   {
    case 1: 
          {
        final Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);

        finish();
        
           break;
          }
   }
  }
 }
 //------------------------------------------------------------------------------------------------------------------------
}
