package com.pelritec.android.cardmanageracr32;

import android.content.Context;
import android.media.AudioManager;

import com.obvario.audiojack.AudioJackReader;
import com.obvario.audiojack.RemovedCardException;
import com.obvario.audiojack.UnresponsiveCardException;
import com.obvario.audiojack.UnsupportedCardException;

/** Wrapper Java dla bibliotek natywnych*/
public class ACReader {
	/** Warto¶æ zwracana podczas wykonania czynno¶ci bez bledu*/
	public final static int OK=0;
	/** Warto¶æ zwracana podczas próby wywo³ania funkcji nie posiadaj±cej czytnika*/
	public final static int NoReader=1;
	/** Warto¶æ zwracana gdy badany czytnik nie posiada karty czynnej*/
	public final static int NoCardInReader=2;

	/** Brak karty w czytniku, stan od ostatniego sprawdzenia nie zmieni³ siê*/
	public final static int NO_CARD_NO_CHANGE = 0; 
	/** Karta present, stan od ostatniego sprawdzenia nie zmieni³ siê*/
	public final static int CARD_PRES_NO_CHANGE = 64;
	/** Brak karty w czytniku, stan od ostatniego sprawdzenia zmieni³ siê*/
	public final static int NO_CARD_CHANGE = 128;
	/** Karta present, stan od ostatniego sprawdzenia zmieni³ siê*/
	public final static int CARD_PRES_CHANGE = 192;

	/** PROTOKÓ³ T0*/
	public final static int PROTOCOL_T0 = 0;
	/** PROTOKÓ£ T1*/
	public final static int PROTOCOL_T1 = 1;
	
	/**
	 * Single audio-jack reader, used through slot 0 in every call. It is set in GetACReader and is
	 * null after Close.
	 */
	private AudioJackReader aReader = null;
	private int lastCardState = NO_CARD_NO_CHANGE;
	private byte[] lastAtr = null;
	private int lastProtocol = -1;
	private byte[] getDF20response = null;

	// T0 | T1 protocol mask passed to setProtocol
	private static final int Tx = AudioJackReader.PROTOCOL_TX;

	/**
	 * Restarts the reader and powers the card. Returns NoCardInReader, with the reader still
	 * running, when the card is removed, unresponsive or unsupported or the protocol cannot be
	 * set. Returns NoReader after stopping the reader on any other power failure.
	 */
	private int resetReader()
	{
		// Cleared first so that an early return leaves no ATR, protocol or cached DF20 response
		// from the previous card.
		lastCardState = NO_CARD_NO_CHANGE;
		lastAtr = null;
		lastProtocol = -1;
		getDF20response = null;
		
		Logger.Log("resetReader start");
		aReader.start();
		
		aReader.reset();
		
		try {
			// 200 ms pause between reset and power. An interrupted sleep is ignored and powering
			// goes ahead.
			Thread.sleep(200);
		}catch(Exception e)	{ }
		
		try {
			lastAtr=aReader.power(0,AudioJackReader.CARD_COLD_RESET,3000);  //Acr slot and Acr power card options
		}catch(RemovedCardException e){
			return NoCardInReader;
		}catch(UnresponsiveCardException e){
			return NoCardInReader;
		}catch(UnsupportedCardException e){
			return NoCardInReader;
		}catch(Exception e)	{
			Logger.Log(e.getMessage());
			aReader.stop();
			return NoReader;
		}
		
		try{
			// Tx offers both T0 and T1. Result PROTOCOL_T0 maps to T0 and PROTOCOL_T1 to T1; any
			// other value leaves lastProtocol at -1.
			int acr_protocol = aReader.setProtocol(0, Tx, 1000); //Acr slot and Acr protocol options
			if(acr_protocol == AudioJackReader.PROTOCOL_T0){
				lastProtocol = PROTOCOL_T0;
			}
			if(acr_protocol == AudioJackReader.PROTOCOL_T1){
				lastProtocol = PROTOCOL_T1;
			}
		}
		catch(Exception e){
			return NoCardInReader;
		}
		
		lastCardState=CARD_PRES_NO_CHANGE;
		return OK;
	}
	
	/** Native function which initializes the crypto3PKCS library with the reader*/
	public native static int libcrypto3PKCSInitReader(ACReader cacsReader, String readerType);
	
	/** Native function which initializes the cryptoCertum3PKCS library with the reader*/
	public native static int libcryptoCertum3PKCSInitReader(ACReader cacsReader, String readerType);
	
	/** Native function which releases the reader in the crypto3PKCS library*/
	public native static int libcrypto3PKCSFreeReader();
	
	/** Native function which releases the reader in the cryptoCertum3PKCS library*/
	public native static int libcryptoCertum3PKCSFreeReader();
	
	/** Loads the native PKCS#11 libraries and initializes them with the reader*/
	private static int InitPKCS11Libs(ACReader cacsReader, String readerType) {
		
		int readerError = -1;
		
		Logger.Log("InitPKCS11Libs start");
		
		// Both libraries are loaded on every call and outside the try, so a load failure reaches
		// the caller.
		System.loadLibrary("crypto3PKCS-2.0.0.39-ACR");
		System.loadLibrary("cryptoCertum3PKCS-2.0.0.43-ACR");

		Logger.Log("loadLibrary ok");
		
		try {
			readerError = libcrypto3PKCSInitReader(cacsReader, readerType);
			// The second library is initialized only when the first returns OK, and its result
			// does not affect the return value.
			if(readerError == OK){
				//don't check return value
				libcryptoCertum3PKCSInitReader(cacsReader, readerType);
			}
		}catch(Exception e){
			Logger.Log("libsc30pkcs11InitReader exception " + e.getMessage());
			return -1;
		}

		Logger.Log("InitPKCS11Libs return " + readerError);
		
		return readerError;
	}
	
	/** Tworzy nowy obiekt java, tworzy obiekt AudioJackReader i zawieraj±cy go ACReader, 
		z AudioJackReader pobiera i zapamiêtuje ATR*/
	public static ACReader GetACReader(Context ctx){
		int readerError = 0;

		Logger.Log("GetACReader start");
		
		ACReader lReader = new ACReader();

		AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		lReader.aReader = new AudioJackReader(audio);

		Logger.Log("call resetReader");
		readerError = lReader.resetReader();
		
		// OK and NoCardInReader both keep the reader, so an instance can be returned with no card
		// and a null lastAtr.
		switch(readerError){
			case OK:
			case NoCardInReader:
				
				Logger.Log("resetReader Ok, lastCardState = " + lReader.lastCardState);
				
				if(lReader.lastAtr != null)
				{
					Logger.Log("lastAtr = " + CMUtil.bin2txt(lReader.lastAtr, ' '));
					Logger.Log("lastProtocol = " + lReader.lastProtocol);
				}
				
				// A nonzero result from library init stops and discards the reader and returns null.
				if(InitPKCS11Libs(lReader, "ACR32") != 0)
				{
					Logger.Log("resetReader = " + readerError + ", Acr2Std.InitPKCS11Libs!=0" + "\nGetACReader return null");
					lReader.aReader.stop();
					lReader = null;
				}
				else
				{
					Logger.Log("GetACReader return, readerError = " + readerError);
				}
				break;
			default:
				Logger.Log("resetReader = " + readerError + "\nGetACReader return null");
				lReader = null;
		}
		
		return lReader;
	}
	
	/** Zatrzymuje czytnik i zwalnia czytnik w bibliotekach natywnych*/
	public  int Close(){
		Logger.Log("ACReader Close start");
		// A second Close finds aReader null and does nothing. Exceptions from the native release
		// are swallowed, and the result is always OK.
		if(aReader != null)
		{
			aReader.stop();

			try {
				libcrypto3PKCSFreeReader();
				libcryptoCertum3PKCSFreeReader();
			}catch(Exception e)	{
			}

			aReader = null;
		}
		Logger.Log("ACReader Close end");

		return OK;
	}
	
	/** Zwraca status karty z ostatniego wywo³ania Reset();*/
	public int CardStatus(){
		// sprawdza obecno¶æ z lastCardState
		// zwraca 0 gdy brak karty, 64 gdy present

		switch(lastCardState)
		{
			case NO_CARD_NO_CHANGE:
				Logger.Log("CardStatus: NO_CARD_NO_CHANGE");
				break;
			case CARD_PRES_NO_CHANGE:
				Logger.Log("CardStatus: CARD_PRES_NO_CHANGE");
				break;
			case NO_CARD_CHANGE:
				Logger.Log("CardStatus: NO_CARD_CHANGE");
				break;
			case CARD_PRES_CHANGE:
				Logger.Log("CardStatus: CARD_PRES_CHANGE");
				break;
			default:
				Logger.Log("CardStatus: unknown (" + lastCardState + ")");
		}
		
		return lastCardState;
	}
	
	/** Zwraca ATR z ostatniego resetu karty*/
	public byte[] GetATR(int protocol){
		if(lastAtr == null)
		{
			Logger.Log("GetATR: null");
		}
		else
		{
			Logger.Log("GetATR: " + CMUtil.bin2txt(lastAtr, ' '));
		}
		
		// Returns the stored array itself. It is null until a card is powered and again after a
		// removal seen by Transmit.
		return lastAtr;
	}
	
	/** Wysy³a apdu do czytnika, zwraca odpowied¼*/
	public byte[] Transmit(byte[] apdu){
		// apdu must be non-null with at least two bytes, since byte 1 is read below. Any transmit
		// failure returns null.
		int timeOut = 4000;
		byte[] recv = null;
		boolean cacheAPDU = false;
		long tTime = 0;
		
		Logger.Log( "Transmit start.\n" + "APDU (" + apdu.length + "): " + CMUtil.bin2txt(apdu, ' '));
		
		//check for df 20 file
		byte[] cacheKey = new byte[5];
		cacheKey[1] = (byte)0xCA;
		cacheKey[2] = (byte)0xDF;
		cacheKey[3] = (byte)0x20;
		
		// An APDU starting with the five bytes of cacheKey (00 CA DF 20 00) goes to the card once.
		// Later ones are answered from getDF20response until the next resetReader, and card
		// removal does not clear it.
		if(CMUtil.byteArrayCmp(apdu, 0, cacheKey, 0, 5))
		{
			if(getDF20response != null)
			{
				Logger.Log("Cache response (" + getDF20response.length + "): " + CMUtil.bin2txt(getDF20response, ' '));
				return getDF20response;
			}

			cacheAPDU = true;
		}

		//time out fix
		if(apdu[1] == (byte)0x46){
			// Instruction byte 0x46 gets 60 s instead of the default 4 s.
			timeOut = 60000;
		}
		
		tTime = System.currentTimeMillis();

		try {
			recv = aReader.transmit(0, apdu, timeOut);
		}
		catch(RemovedCardException e)
		{
			// Marks the card absent, so CardStatus returns NO_CARD_NO_CHANGE and GetATR returns
			// null.
			lastCardState = NO_CARD_NO_CHANGE;
			lastAtr = null;
			lastProtocol = -1;
			
			Logger.Log( "Transmit RemovedCardException. return null");
			
			return recv;
		}
		catch(Exception e2)
		{
			Logger.Log( "Transmit Exception: " + e2.getMessage() + ". return null");
			return recv;
		}
		
		// Elapsed milliseconds, used only in the log.
		tTime = System.currentTimeMillis() - tTime;
		
		if(cacheAPDU)
		{
			// Stored as a copy, so changes the caller makes to recv do not reach the cache.
			getDF20response = recv.clone();
		}

		Logger.Log( "Transmit Ok (" + tTime + ")\n" + "response (" + recv.length + "): " + CMUtil.bin2txt(recv, ' '));
		
		return recv;
    }
}
