/*
 * Lists a certificate chain passed in as encoded certificate byte arrays, with entry 0 as the
 * root, and lets the user open any certificate except the last one. onCreate loads the certPath
 * array from the launching intent, or from saved state after a restart. setCertPathAdapter parses
 * each entry into a CertPathRecord with a display name and validity flags. CertPathAdapter draws
 * each record indented by its depth. The click listener sends the tapped certificate's bytes to
 * CMCertInfoActivity, and onSaveInstanceState writes the array back under the same numbered keys.
 */
package com.pelritec.android.cardmanageracr32;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class CMCertPathActivity extends Activity
{
 //------------------------------------------------------------------------------------------------------------------------
  public class CertPathAdapter extends ArrayAdapter<CertPathRecord>
 {
  private ArrayList<CertPathRecord> cpath;
  
  public CertPathAdapter(Context context, int textViewResourceId,ArrayList<CertPathRecord> objects)
    {
     super(context, textViewResourceId, objects);
     cpath = objects;
    }
  
  @Override
  public boolean isEnabled(int position)
     {
      CertPathRecord pathItem = cpath.get(position);
      
      // Only the last certificate in the chain is disabled, so the click listener never fires for
      // it; every other row stays clickable.
      if (pathItem.pathIndex != (cpath.size()-1))
       return true;
  
      return false;
     }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
   View v = convertView;
      
   CertPathRecord pathItem = cpath.get(position);
      
   // Reuses a recycled row when one is passed in, so every view below is reset on each call
   // instead of keeping a previous row's state.
   if (v == null)
   {
    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    v = vi.inflate(R.layout.certpathitem, null);
   }
      
   final ImageView iSubItem = (ImageView) v.findViewById(R.id.ICertPathSubItem);
   // The root row has no sub-item icon. Deeper rows push the icon right by 24 px per level below
   // the first, so pathIndex 3 gives a left margin of (3-1)*24 = 48.
   if (pathItem.pathIndex == 0)
    iSubItem.setVisibility(View.GONE);
   else
   {
    iSubItem.setVisibility(View.VISIBLE);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
    lp.setMargins((pathItem.pathIndex-1)*24, 0, 2, 0);
    iSubItem.setLayoutParams(lp);   
   }
   
   final TextView tCertPathText = (TextView) v.findViewById(R.id.TCertPathText);
   tCertPathText.setText(pathItem.itemText);
   
    final TextView tCertPathCertExpired = (TextView) v.findViewById(R.id.TCertPathCertExpired);
    tCertPathCertExpired.setVisibility(pathItem.isExpired ? View.VISIBLE : View.GONE);

    final TextView tCertPathCertNotValidYet = (TextView) v.findViewById(R.id.TCertPathCertNotValidYet);
    tCertPathCertNotValidYet.setVisibility(pathItem.isNotValidYet ? View.VISIBLE : View.GONE);
    
    final ImageView iCertPathExpand = (ImageView) v.findViewById(R.id.ICertPathExpand);
    // INVISIBLE rather than GONE keeps the last row's text aligned with rows that show the expand
    // arrow.
    iCertPathExpand.setVisibility(pathItem.pathIndex == (cpath.size()-1) ? View.INVISIBLE : View.VISIBLE);
  
   return v;
  }
 }
  //------------------------------------------------------------------------------------------------------------------------
  public class CertPathRecord 
  {
   /**
    * Position in the chain, matching the certPath index; 0 is the root and certPath.length-1 is
    * the last certificate.
    */
   public int pathIndex; 
   public String itemText;
   public boolean isExpired;
   public boolean isNotValidYet;

   public CertPathRecord(int _pathIndex, String _itemText, boolean _isExpired, boolean _isNotValidYet)
   {
    pathIndex = _pathIndex;
    itemText = _itemText; 
    isExpired = _isExpired; 
    isNotValidYet = _isNotValidYet;
   }
  }
 //------------------------------------------------------------------------------------------------------------------------
 private AdapterView.OnItemClickListener certPathOnItemClickListener = new AdapterView.OnItemClickListener()
 {
  public void onItemClick(AdapterView<?> parent, View v, int position, long id)
  {
   Intent intent = new Intent(getApplicationContext(), CMCertInfoActivity.class);
   // The row position indexes certPath directly, which relies on the adapter keeping the same
   // order.
   intent.putExtra("certificate", certPath[position]);
   // Position 0 is titled as the root CA and middle positions as CA. The last position gets no
   // title, but it is disabled in the adapter.
   if (position == 0)
    intent.putExtra("title", getString(R.string.TRootCACertificate));
   else if (position < (certPath.length-1))
    intent.putExtra("title", getString(R.string.TCACertificate));
   
   startActivity(intent);
  } 
 };
  //------------------------------------------------------------------------------------------------------------------------
 private byte [][] certPath;
 //------------------------------------------------------------------------------------------------------------------------
 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);

  setContentView(R.layout.certpath);

  if (savedInstanceState == null)
  {
   final Bundle actParams = getIntent().getExtras();
   int i;
   // Counts consecutive keys certPath_0, certPath_1, and so on, stopping at the first missing one:
   // keys 0 to 2 give length 3, and a gap at key 1 gives length 1.
   for (i=0; actParams.containsKey("certPath_"+String.format("%d", i)); i++) {};
   certPath = new byte[i][];
   for (i=0; i < certPath.length; i++)
    certPath[i] = actParams.getByteArray("certPath_"+String.format("%d", i));
  }
  else
   restoreInstanceState(savedInstanceState);
    
  // Must run after certPath is filled, because building the rows parses every entry.
  setCertPathAdapter();

  final ListView fileList = (ListView) findViewById(R.id.LVCertPath);
  fileList.setOnItemClickListener(certPathOnItemClickListener);
 }
 //------------------------------------------------------------------------------------------------------------------------
 @Override
 public void onSaveInstanceState(Bundle savedInstanceState)
 {
  // Writes the same numbered keys that onCreate and restoreInstanceState count back.
  for (int i=0; i < certPath.length; i++)
   savedInstanceState.putByteArray("certPath_"+String.format("%d", i), certPath[i]);
 
  super.onSaveInstanceState(savedInstanceState);
 }
 //------------------------------------------------------------------------------------------------------------------------
 void restoreInstanceState(Bundle savedInstanceState)
 {
  int i;
  for (i=0; savedInstanceState.containsKey("certPath_"+String.format("%d", i)); i++) {};
  certPath = new byte[i][];
  for (i=0; i < certPath.length; i++)
   certPath[i] = savedInstanceState.getByteArray("certPath_"+String.format("%d", i));
 }
 //------------------------------------------------------------------------------------------------------------------------
 @Override
 public void onRestoreInstanceState(Bundle savedInstanceState)
 {
  super.onRestoreInstanceState(savedInstanceState);

  restoreInstanceState(savedInstanceState);
 }
 //------------------------------------------------------------------------------------------------------------------------
 void setCertPathAdapter()
 {
  ArrayList<CertPathRecord> path = new ArrayList<CertPathRecord>();

  for (int i=0; i < certPath.length; i++)
  {
   // wyliczenie commonName
   String itemText = "exception";
   boolean isExpired = false;
   boolean isNotValidYet = false;

   try
   {
     final CertificateFactory cf = CertificateFactory.getInstance("X.509");
     final InputStream in = new ByteArrayInputStream(certPath[i]);
     final X509Certificate x509 = (X509Certificate) cf.generateCertificate(in);
     // The name is taken before checkValidity, so an expired or not-yet-valid certificate still
     // shows its name and only its flag is set.
     itemText = CMUtil.extractCommonName(this, x509.getSubjectX500Principal().toString());
       
     x509.checkValidity();
   } 
   catch (CertificateExpiredException e) { isExpired = true; }
   catch (CertificateNotYetValidException e) { isNotValidYet = true; }
   catch (Exception e)
   {
   }
     
   path.add(new CertPathRecord(i, itemText, isExpired, isNotValidYet));
  }
  
  final ListView certPathList = (ListView) findViewById(R.id.LVCertPath);
  certPathList.setAdapter(new CertPathAdapter(this, android.R.layout.simple_list_item_1, path));
 }
 //------------------------------------------------------------------------------------------------------------------------
}
