/*
 * Builds and shows a list of reader and card details plus PIN and PUK status, read from the static
 * token info held by CMMainActivity (tInfo always, qtInfo only when it is not null).
 * setCardListAdapter turns that info into CardListRecord rows, and CardListAdapter inflates one of
 * three layouts for each row type. Each clickable row carries its style and mode packed into its
 * view tag. A click unpacks them and starts the PIN initialize or PIN change activity. When either
 * activity returns RESULT_OK, the list is rebuilt from the static info.
 */
package com.pelritec.android.cardmanageracr32;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CMCardInfoActivity extends Activity 
{
	/**
	 * The adapter keeps its own reference to the record list, so row type, enabled state and
	 * content come from the same records the superclass holds.
	 */
	public class CardListAdapter extends ArrayAdapter<CardListRecord> 
	{
	    private ArrayList<CardListRecord> cInfo;

	    public CardListAdapter(Context context, int textViewResourceId, ArrayList<CardListRecord> obj) 
	    {
	            super(context, textViewResourceId, obj);
	            cInfo = obj;
	    }

	    @Override
	    public int getViewTypeCount() 
	    {
	    	// Three row types (0, 1, 2) give the ListView separate recycling pools, so a
	    	// convertView passed to getView was inflated for the same type as the row being bound.
	    	return 3;
	    }
//		0 - CERTLIST_SEPARATOR - bez mozliwosci kliknjecia
//		1 - CERTLIST_ITEM_ONLY_TEXT - bez mozliwosci kliknjecia
//		2 - CERTLIST_ITEM_TEXT_AND_IMAGE - opcjonalnie z moziwscia kiknjecia, jeżeli kliknelne posiada obrazek

	    @Override
        public int getItemViewType(int position) 
	    {
	        CardListRecord r = cInfo.get(position);
	        return r.type;
	    }
	    
	    @Override
	    public boolean isEnabled(int position)
	    {
	    	// The ListView does not send clicks for disabled rows to the item click listener, so
	    	// only records built with isClicable true reach cardListOnItemClickListener.
	    	CardListRecord r = cInfo.get(position);
	    	return r.isClicable;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {	
	            View v = convertView;
	            
	            CardListRecord r = cInfo.get(position);
	            
	            // A layout is inflated only when there is no recycled view; otherwise the recycled
	            // view of the same type is rebound below.
	            if(v == null) 
	            {
	                    LayoutInflater vi = (LayoutInflater)CMCardInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    switch(r.type) 
	                    {
	                    	case 0:
	                    		v = vi.inflate(R.layout.certlistseparator, null);
	                    	break;
	                            
	                    	case 1:
	                            v = vi.inflate(R.layout.cardinfoitem, null);
	                    	break;
	                            
		                    case 2:
		                            v = vi.inflate(R.layout.certlistitemcarddata, null);
		                    break;
	                    }
	            }
	            
	            switch(r.type)
	            {
	            	case 0:
	                    ((TextView)v.findViewById(R.id.TcertListSeparator)).setText(r.header);
	            	break;
					
	            	case 1:
	            		((TextView)v.findViewById(R.id.TCardInfoItemText)).setText(r.header);
	                    ((TextView)v.findViewById(R.id.TCardInfoItem)).setText(r.text);
	                
	                    // When the text matches the localized locked label it is drawn red; the
	                    // else branch copies the header's colours, so a recycled row that was red
	                    // loses that colour.
	                    if(r.text.equals(getString(R.string.TPinLocked)))
						{
	                    	((TextView)v.findViewById(R.id.TCardInfoItem)).setTextColor(Color.RED);
						}
	                    else ((TextView)v.findViewById(R.id.TCardInfoItem)).setTextColor(((TextView)v.findViewById(R.id.TCardInfoItemText)).getTextColors());
	            	break;
	            	
	                case 2:
	                    ((TextView)v.findViewById(R.id.TCardNumberText)).setText(r.header);
	                    ((TextView)v.findViewById(R.id.TCardNumber)).setText(r.text);
	                    
	                    if(r.text.equals(getString(R.string.TPinLocked)))
						{
	                    	((TextView)v.findViewById(R.id.TCardNumber)).setTextColor(Color.RED);
						}
	                    else ((TextView)v.findViewById(R.id.TCardNumber)).setTextColor(((TextView)v.findViewById(R.id.TCardNumberText)).getTextColors());

	                    ((TextView)v.findViewById(R.id.TCardNumberMoreData)).setText(r.moreText);
	                    // The more-data image is shown only for clickable rows, and GONE also
	                    // clears a VISIBLE state left on a recycled view.
	                    if(r.isClicable)
	                    {
	                    	((ImageView)v.findViewById(R.id.ICardNumberMoreData)).setVisibility(View.VISIBLE);
	                    }
	                    else
	                    {
	                    	((ImageView)v.findViewById(R.id.ICardNumberMoreData)).setVisibility(View.GONE);
	                    }
	                    // Packs style above the low byte and mode into the low byte: style 1 and
	                    // mode 2 give 258. Only type 2 rows get a tag, and they are the only rows
	                    // the list builds as clickable.
	                    v.setTag(r.style * 256 + r.mode);
	                break;
	            }

	            return v;
	    }
	}

	private AdapterView.OnItemClickListener cardListOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		{
			// Unpacks the tag set in getView: for 258, 258 & 255 gives mode 2 and 258 >> 8 gives
			// style 1.
			int tag = (Integer)v.getTag();
			int mode = tag & 255;
			
			switch(mode)
			{
				// Mode 4 belongs to uninitialized rows and opens initialization with request code
				// 2. Modes 1 (change PIN), 2 (reset PIN) and 3 (change PUK) open the change
				// activity with request code 1 and also pass the mode.
				case 4:	//uninitialized
					Intent intent = new Intent(getApplicationContext(), CMPinInitializeActivity.class);
					intent.putExtra("style", (tag >> 8));
					startActivityForResult(intent, 2);
				break;
					
				default:	//changePin, reset pin, change puk
					intent = new Intent(getApplicationContext(), CMPinChangeActivity.class);
					intent.putExtra("style", (tag >> 8));
					intent.putExtra("mode", mode);
					startActivityForResult(intent, 1);		
				break;

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardinfo);
		
		// The adapter is set before the click listener is attached; both look up the same ListView
		// by R.id.LVCardInfo.
		setCardListAdapter();
		
		//set onClick listener
		ListView lv = (ListView)findViewById(R.id.LVCardInfo);
		lv.setOnItemClickListener(this.cardListOnItemClickListener);
	}
	
	// buduje liste informacji o karcie i jej PIN/PUK
	void setCardListAdapter()
	{
		// This style value goes with the non-qualified PIN and PUK rows: 0 when there is no
		// qualified token info, and 1 once the qualified section has been added, whose own rows
		// use style 2.
		int certList = 0;
		
		ArrayList<CardListRecord> cInfo = new ArrayList<CardListRecord>();
		
		// The general information header is added only when a qualified section follows; otherwise
		// the list starts directly with plain rows.
		if(CMMainActivity.qtInfo != null)
		{
			cInfo.add(new CardListRecord(false,	0, getString(R.string.TCardGeneralInformations), null, null, 0 , 0));
		}
		
		cInfo.add(new CardListRecord(false,	1, getString(R.string.TReaderName),	CMMainActivity.readerName, null, 0 , 0));
		cInfo.add(new CardListRecord(false,	1, getString(R.string.TCardNumber),		CMUtil.spaceCardSerialNr(CMMainActivity.tInfo.serialNumber), null, 0, 0));
		cInfo.add(new CardListRecord(false,	1, getString(R.string.TCardModel),		CMMainActivity.tInfo.model, null, 0, 0));
		
		// The value -1 means a figure is unknown, and the row is skipped when both figures are -1.
		// Total 32000 and free 1000 give "32000 / 1000" plus the free-memory label. Total alone
		// gives "32000", and free alone gives "1000" plus the label.
		if((CMMainActivity.tInfo.ulTotalPublicMemory != -1) || (CMMainActivity.tInfo.ulFreePublicMemory != -1))
		{
			String memory = "";
			if(CMMainActivity.tInfo.ulTotalPublicMemory != -1)
			{
				memory += String.valueOf(CMMainActivity.tInfo.ulTotalPublicMemory);
			}
			if(CMMainActivity.tInfo.ulFreePublicMemory != -1)
			{
				if(CMMainActivity.tInfo.ulTotalPublicMemory != -1)
				{
					memory += " / ";
				}
				
				memory += String.valueOf(CMMainActivity.tInfo.ulFreePublicMemory);
				memory += " " + getString(R.string.TCardFreeMemory);
			}
			
			cInfo.add(new CardListRecord(false,	1, getString(R.string.TCardPublicMemory), memory, null, 0 , 0));
		}
		
		// Applies the same rules as the public memory row to the private memory figures.
		if((CMMainActivity.tInfo.ulTotalPrivateMemory != -1) || (CMMainActivity.tInfo.ulFreePrivateMemory != -1))
		{
			String memory = "";
			if(CMMainActivity.tInfo.ulTotalPrivateMemory != -1)
			{
				memory += String.valueOf(CMMainActivity.tInfo.ulTotalPrivateMemory);
			}
			if(CMMainActivity.tInfo.ulFreePrivateMemory != -1)
			{
				if(CMMainActivity.tInfo.ulTotalPrivateMemory != -1)
				{
					memory += " / ";
				}
				
				memory += String.valueOf(CMMainActivity.tInfo.ulFreePrivateMemory);
				memory += " " + getString(R.string.TCardFreeMemory);
			}
			
			cInfo.add(new CardListRecord(false,	1, getString(R.string.TCardPrivateMemory), memory, null, 0 , 0));
		}

		if(CMMainActivity.qtInfo != null)
		{
			cInfo.add(new CardListRecord(false,	0, getString(R.string.TCardInfoQualifiedPINPUK), null, null, 0, 0 ));
			
			// The lower bound shown for the qualified token is ulMinPinLen plus 2, while the upper
			// bound is ulMaxPinLen unchanged; the non-qualified row below shows both values as
			// they are.
			cInfo.add(new CardListRecord(false, 1, getString(R.string.TRequiredPinAndPukLength), String.format("%s %d %s %d %s", getString(R.string.TFrom), CMMainActivity.qtInfo.ulMinPinLen + 2, getString(R.string.TTo), CMMainActivity.qtInfo.ulMaxPinLen, getString(R.string.TCharacters)),null, 0, 0));
			
			// With CKF_TOKEN_INITIALIZED clear, both rows read uninitialized and open initialization (mode 4).
			if((CMMainActivity.qtInfo.flags & CMPKCS11.Const.CKF_TOKEN_INITIALIZED) == 0)
			{
				cInfo.add(new CardListRecord(true, 2, getString(R.string.TPinStatus),	getString(R.string.TCardPinUninitialized), getString(R.string.TPinInitialize), 4, 2));
				cInfo.add(new CardListRecord(true,	2, getString(R.string.TPukStatus), getString(R.string.TCardPinUninitialized), getString(R.string.TPinInitialize), 4, 2));
			}
			else
			{
				String	pinStatus;
				String	moreText;
				int mode = 1;
				boolean clickable;
				
				// CKF_USER_PIN_LOCKED clear: PIN usable with mode 1 (change), and CKF_USER_PIN_FINAL_TRY adds the
				// last-attempt note. Bit set: PIN locked, with reset (mode 2) offered only while
				// CKF_SO_PIN_LOCKED is clear.
				if((CMMainActivity.qtInfo.flags & CMPKCS11.Const.CKF_USER_PIN_LOCKED) == 0)
				{
					clickable = true;
					pinStatus = getString(R.string.TOk); 
					if((CMMainActivity.qtInfo.flags & CMPKCS11.Const.CKF_USER_PIN_FINAL_TRY) != 0)
					{
						pinStatus += " (" + getString(R.string.TPinLastAttemptRemain) + ")"; 
					}
					moreText = getString(R.string.MIChangePin);
				}
				else
				{
					pinStatus = getString(R.string.TPinLocked); 
					if((CMMainActivity.qtInfo.flags & CMPKCS11.Const.CKF_SO_PIN_LOCKED) == 0)
					{
						mode = 2;
						clickable = true;
						moreText = getString(R.string.MIResetPin);
					}
					else
					{
						clickable = false;
						moreText = getString(R.string.ToCantResetPinLocked);
					}
				}

				// mode stays 1 unless the locked branch with an unlocked SO PIN sets it to 2. A
				// locked PIN with the SO PIN also locked gives a row that cannot be clicked.
				cInfo.add(new CardListRecord(clickable, 2, getString(R.string.TPinStatus),	pinStatus, moreText, mode, 2));
				
				// The PUK row uses mode 3 and is clickable only while CKF_SO_PIN_LOCKED is clear.
				// CKF_SO_PIN_FINAL_TRY adds the last-attempt note.
				if((CMMainActivity.qtInfo.flags & CMPKCS11.Const.CKF_SO_PIN_LOCKED) == 0)
				{
					clickable = true;
					pinStatus = getString(R.string.TOk);
					if((CMMainActivity.qtInfo.flags & CMPKCS11.Const.CKF_SO_PIN_FINAL_TRY) != 0)
					{
						pinStatus += " (" + getString(R.string.TPinLastAttemptRemain) + ")";
					}
					moreText = getString(R.string.MIChangePuk);
				}
				else
				{
					clickable = false;
					pinStatus = getString(R.string.TPinLocked);
					moreText = getString(R.string.TPinCantUnlockPUK);
				}

				cInfo.add(new CardListRecord(clickable, 2, getString(R.string.TPukStatus), pinStatus, moreText, 3, 2));
			}
			
			// This separator header divides the qualified rows above from the non-qualified rows
			// that follow.
			cInfo.add(new CardListRecord(false, 0, getString(R.string.TCardInfoNonQualifiedPINPUK), null, null, 0, 0));

			certList = 1;
		}

		// The non-qualified rows are always added. They are built from tInfo with the same flag
		// checks as the qualified block, but tagged with style certList instead of 2.
		cInfo.add(new CardListRecord(false, 1, getString(R.string.TRequiredPinAndPukLength), String.format("%s %d %s %d %s", getString(R.string.TFrom), CMMainActivity.tInfo.ulMinPinLen, getString(R.string.TTo), CMMainActivity.tInfo.ulMaxPinLen, getString(R.string.TCharacters)),null, 0, certList));
		
		// A token without CKF_TOKEN_INITIALIZED gets two clickable rows, both in mode 4, so either
		// one leads to initialization.
		if((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_TOKEN_INITIALIZED) == 0)
		{
			cInfo.add(new CardListRecord(true,	2, getString(R.string.TPinStatus),	getString(R.string.TCardPinUninitialized), getString(R.string.TPinInitialize), 4, certList));
			cInfo.add(new CardListRecord(true,	2, getString(R.string.TPukStatus), getString(R.string.TCardPinUninitialized), getString(R.string.TPinInitialize), 4, certList));
		}
		else
		{
			String	pinStatus;
			String	moreText;
			int mode = 1;
			boolean clickable;
			
			// As in the qualified block: an unlocked PIN gives mode 1, a locked PIN with an
			// unlocked SO PIN gives mode 2, and both locked gives a disabled row.
			if((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_USER_PIN_LOCKED) == 0)
			{
				clickable = true;
				pinStatus = getString(R.string.TOk); 
				if((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_USER_PIN_FINAL_TRY) != 0)
				{
					pinStatus += " (" + getString(R.string.TPinLastAttemptRemain) + ")"; 
				}
				moreText = getString(R.string.MIChangePin);
			}
			else
			{
				pinStatus = getString(R.string.TPinLocked); 
				if((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_SO_PIN_LOCKED) == 0)
				{
					mode = 2;
					clickable = true;
					moreText = getString(R.string.MIResetPin);
				}
				else
				{
					clickable = false;
					moreText = getString(R.string.ToCantResetPinLocked);
				}
			}

			cInfo.add(new CardListRecord(clickable, 2, getString(R.string.TPinStatus),	pinStatus, moreText, mode, certList));
			
			// The PUK row always uses mode 3 and can be clicked only while the SO PIN of tInfo is
			// not locked.
			if((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_SO_PIN_LOCKED) == 0)
			{
				clickable = true;
				pinStatus = getString(R.string.TOk);
				if((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_SO_PIN_FINAL_TRY) != 0)
				{
					pinStatus += " (" + getString(R.string.TPinLastAttemptRemain) + ")";
				}
				moreText = getString(R.string.MIChangePuk);
			}
			else
			{
				clickable = false;
				pinStatus = getString(R.string.TPinLocked);
				moreText = getString(R.string.TPinCantUnlockPUK);
			}

			cInfo.add(new CardListRecord(clickable, 2, getString(R.string.TPukStatus),	pinStatus, moreText, 3, certList));
		}

		ListView lv = (ListView)findViewById(R.id.LVCardInfo);
		
		// A new adapter replaces any previous one on each build, which is how onActivityResult
		// refreshes the list.
		CardListAdapter cla = new CardListAdapter(this, android.R.layout.simple_list_item_1, cInfo);
		
		lv.setAdapter(cla);

		// Each build reports RESULT_OK with an empty intent to the activity that started this one,
		// whether or not anything was changed.
		Intent resultIntent = new Intent();
		setResult(Activity.RESULT_OK, resultIntent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request codes 1 and 2 are handled alike: any RESULT_OK rebuilds the whole list from the
		// static token info.
		if(resultCode == Activity.RESULT_OK)
		{
			//set new card data
			setCardListAdapter();
		}
	}

	/**
	 * One list row: type picks the layout (0 separator, 1 text, 2 text with optional image).
	 * isClicable drives isEnabled and the image, and for type 2 rows mode and style are packed
	 * into the view tag.
	 */
	public class CardListRecord 
	{
		public boolean isClicable;
		public int type;
		public String header;
		public String text;
		public String moreText;
		public int mode;
		public int style;
		
		public CardListRecord(boolean clickOn, int type, String header, String text, String moreText, int mode, int style)
		{
			this.isClicable = clickOn;
			this.type = type;
			this.header = header;
			this.text = text;
			this.moreText = moreText;
			this.mode = 	mode;
			this.style = style;
		}
	}
}
