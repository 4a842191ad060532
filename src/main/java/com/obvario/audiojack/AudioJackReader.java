package com.obvario.audiojack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
* This class provides a set of APIs for the audio jack reader.
*/
public class AudioJackReader {

    /* 
     * Error codes for authentication
     */
    public static final int AUTH_ERROR_SUCCESS = 0;
    public static final int AUTH_ERROR_FAILURE = 1;
    public static final int AUTH_ERROR_TIMEOUT = 2;

    /*
     * Option flags for track data
     */
    public static final int TRACK_DATA_OPTION_ENCRYPTED_TRACK1 = 0x01;
    public static final int TRACK_DATA_OPTION_ENCRYPTED_TRACK2 = 0x02;
    public static final int TRACK_DATA_OPTION_MASKED_TRACK1 = 0x04;
    public static final int TRACK_DATA_OPTION_MASKED_TRACK2 = 0x08;

    /**
     * Preferred protocol T=0 or T=1.
     */
    public static final int PROTOCOL_TX = 3;

    /**
     * Preferred protocol T=0.
     */
    public static final int PROTOCOL_T0 = 1;

    /**
     * Preferred protocol T=1.
     */
    public static final int PROTOCOL_T1 = 2;

    /**
     * Preferred protocol undefined.
     */
    public static final int PROTOCOL_UNDEFINED = 0;

    /**
     * Preferred protocol raw.
     */
    public static final int PROTOCOL_RAW = 0x10000;

    /**
     * Preferred protocol optimal.
     */
    public static final int PROTOCOL_OPTIMAL = 0x00000;

    /**
     * Default bit. This bit when set indicates that the default parameters
     * should be used for the specified protocol(s) in the PTS request.
     */
    public static final int PROTOCOL_DEFAULT = 0x80000000;

    /**
     * The smart card power action to perform - power down . This action is used
     * to power down the smart card in the selected slot. Exception may be thrown
     * if no card is present in the selected slot.
     */
    public static final int CARD_POWER_DOWN = 0x00;

    /**
     * The smart card power action to perform - cold reset . This action is used
     * to cold reset (power on) the smart card in the selected slot. Exception may
     * be thrown if no card is present in the selected slot.
     */
    public static final int CARD_COLD_RESET = 0x01;

    /**
     * The smart card power action to perform - warm reset . This action is used
     * to warm reset the smart card in the selected slot. Exception may be thrown
     * if no card is present in the selected slot.
     */
    public static final int CARD_WARM_RESET = 0x02;

    /**
     * The smart card is in unknown state.
     */
    public static final int CARD_UNKNOWN = 0x00;

    /**
     * The smart card is not present.
     */
    public static final int CARD_ABSENT = 0x01;

    /**
     * The smart card is present but not powered.
     */
    public static final int CARD_PRESENT = 0x02;

    /**
     * The smart card is present but has problem with powering up.
     */
    public static final int CARD_SWALLOWED = 0x03;

    /**
     * The smart card is powered.
     */
    public static final int CARD_POWERED = 0x04;

    /**
     * The smart card is powered and its protocol can be negotiated.
     */
    public static final int CARD_NEGOTIABLE = 0x05;

    /**
     * The smart card is powered and its protocol (T=0 or T=1) has been set.
     */
    public static final int CARD_SPECIFIC = 0x06;

    public static final int IOCTL_CCID_ESCAPE = 3500;
    public static final int IOCTL_CCID_XFR_BLOCK = 3600;

    /**
     * PICC card type auto RATS.
     */
    public static final int PICC_CARD_TYPE_AUTO_RATS = 0x80;

    /**
     * ISO14443-4 type A PICC card type.
     */
    public static final int PICC_CARD_TYPE_ISO14443_TYPE_A = 0x01;

    /**
     * ISO14443-4 type B PICC card type.
     */
    public static final int PICC_CARD_TYPE_ISO14443_TYPE_B = 0x02;

    /**
     * FeliCa 212 kbps PICC card type.
     */
    public static final int PICC_CARD_TYPE_FELICA_212KBPS = 0x04;

    /**
     * FeliCa 424 kbps PICC card type.
     */
    public static final int PICC_CARD_TYPE_FELICA_424KBPS = 0x08;

    private boolean started;

    private AudioManager audioManager;
    private AudioTrack audioTrack;
    private AudioRecord audioRecord;
    private Thread outputThread;
    private Thread inputThread;
    private short[] recordBuffer;
    private short[] playBuffer;
    private boolean outputEnabled = true;

    private OnResetCompleteListener resetCompleteListener;
    private OnResultAvailableListener resultListener;
    private OnStatusAvailableListener statusListener;
    private OnFirmwareVersionAvailableListener firmwareVersionListener;
    private OnTrackDataAvailableListener trackDataListener;
    private OnRawDataAvailableListener rawDataListener;
    private OnAuthCompleteListener authCompleteListener;
    private OnCustomIdAvailableListener customIdListener;
    private OnDeviceIdAvailableListener deviceIdListener;
    private OnDukptOptionAvailableListener dukptOptionListener;
    private OnTrackDataOptionAvailableListener trackDataOptionListener;
    private OnPiccAtrAvailableListener piccAtrListener;
    private OnPiccResponseApduAvailableListener piccResponseApduListener;

    private Queue<RequestItem> requestQueue = new LinkedList<RequestItem>();
    private CardCommandHandler cardHandler;
    private CardStateMachine stateMachine;
    private CardParameters cardParameters;

    private Object responseLock = new Object();
    private boolean responseReady;
    private boolean authResponse1Ready;
    private boolean authResponse2Ready;
    private byte[] authResponse1 = new byte[16];
    private byte[] authResponse2 = new byte[16];

    /**
     * Session key used to encrypt the data of secured reader commands. This
     * key is set after the authentication process is completed.
     */
    private byte[] sessionKey = new byte[16];

    /**
     * Initializes a new instance of the AudioJackReader class.
     * 
     * @param audioManager
     *            The AudioManager object.
     * @throws IllegalArgumentException
     *             if the AudioManager is <code>null</code>.
     */
    public AudioJackReader(AudioManager audioManager) {

        if (audioManager == null) {
            throw new IllegalArgumentException("The audio manager is null.");
        }

        cardHandler = new CardCommandHandler(this, responseLock);
        stateMachine = new CardStateMachine(PROTOCOL_TX, CARD_UNKNOWN, 4800, 4800,
                12903, 600000, 0xFE);
        cardParameters = new CardParameters(stateMachine);
        this.audioManager = audioManager;
    }

    /**
     * Sets the reset-complete listener. Set to <code>null</code> to disable the
     * listener.
     * 
     * @param listener
     *            The reset-complete listener object.
     */
    public void setOnResetCompleteListener(OnResetCompleteListener listener) {
        resetCompleteListener = listener;
    }

    /**
     * Sets the result-available listener. Set to <code>null</code> to disable
     * the listener.
     * 
     * @param listener
     *            The result-available listener object.
     */
    public void setOnResultAvailableListener(OnResultAvailableListener listener) {
        resultListener = listener;
    }

    /**
     * Sets the status-available listener. Set to <code>null</code> to disable
     * the listener.
     * 
     * @param listener
     *            The status-available listener object.
     */
    public void setOnStatusAvailableListener(OnStatusAvailableListener listener) {
        statusListener = listener;
    }

    /**
     * Sets the firmware-version listener. Set to <code>null</code> to disable
     * the listener.
     * 
     * @param listener
     *            The firmware-version listener object.
     */
    public void setOnFirmwareVersionAvailableListener(
            OnFirmwareVersionAvailableListener listener) {
        firmwareVersionListener = listener;
    }

    /**
     * Sets the track-data listener. Set to <code>null</code> to disable the
     * listener.
     * 
     * @param listener
     *            The track-data listener object.
     */
    public void setOnTrackDataAvailableListener(
            OnTrackDataAvailableListener listener) {
        trackDataListener = listener;
    }

    /**
     * Sets the raw-data listener. Set to <code>null</code> to disable the
     * listener.
     * 
     * @param listener
     *            The raw-data listener object.
     */
    public void setOnRawDataAvailableListener(OnRawDataAvailableListener listener) {
        rawDataListener = listener;
    }

    /**
     * Sets the auth-complete listener. Set to <code>null</code> to disable the
     * listener.
     * 
     * @param listener
     *            The auth-complete listener object.
     */
    public void setOnAuthCompleteListener(OnAuthCompleteListener listener) {
        authCompleteListener = listener;
    }

    /**
     * Sets the custom-ID listener. Set to <code>null</code> to disable the
     * listener.
     * 
     * @param listener
     *            The custom-ID listener object.
     */
    public void setOnCustomIdAvailableListener(
            OnCustomIdAvailableListener listener) {
        customIdListener = listener;
    }

    /**
     * Sets the device-ID listener. Set to <code>null</code> to disable the
     * listener.
     * 
     * @param listener
     *            The device-ID listener object.
     */
    public void setOnDeviceIdAvailableListener(
            OnDeviceIdAvailableListener listener) {
        deviceIdListener = listener;
    }

    /**
     * Sets the DUKPT-option listener. Set to <code>null</code> to disable the
     * listener.
     * 
     * @param listener
     *            The DUKPT-option listener object.
     */
    public void setOnDukptOptionAvailableListener(
            OnDukptOptionAvailableListener listener) {
        dukptOptionListener = listener;
    }

    /**
     * Sets the track-data-option listener. Set to <code>null</code> to disable
     * the listener.
     * 
     * @param listener
     *            The track-data-option listener object.
     */
    public void setOnTrackDataOptionAvailableListener(
            OnTrackDataOptionAvailableListener listener) {
        trackDataOptionListener = listener;
    }

    /**
     * Sets the PICC-ATR listener. Set to <code>null</code> to disable the
     * listener.
     * 
     * @param listener
     *            The PICC-ATR listener object.
     */
    public void setOnPiccAtrAvailableListener(
            OnPiccAtrAvailableListener listener) {
        piccAtrListener = listener;
    }

    /**
     * Sets the PICC-response-APDU listener. Set to <code>null</code> to disable
     * the listener.
     * 
     * @param listener
     *            The PICC-response-APDU listener object.
     */
    public void setOnPiccResponseApduAvailableListener(
            OnPiccResponseApduAvailableListener listener) {
        piccResponseApduListener = listener;
    }

    /**
     * Starts the reader. The reader must start before it can be used.
     * 
     * @see #stop()
     */
    public void start() {

        int audioRecordBufferSize, audioTrackBufferSize;

        if (!started) {

            /*
             * Create the audio recorder and track.
             */
            audioRecordBufferSize = AudioRecord.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecordBufferSize <<= 1;
            audioTrackBufferSize = AudioTrack.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioRecordBufferSize);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 
                    audioTrackBufferSize, AudioTrack.MODE_STREAM);

            recordBuffer = new short[audioRecordBufferSize];
            playBuffer = new short[audioTrackBufferSize];

            /*
             * Create the input and output threads.
             */
            inputThread = new Thread(new AudioInputTask());
            outputThread = new Thread(new AudioOutputTask());

            /*
             * Start the audio recorder and track.
             */
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
            audioRecord.startRecording();
            audioTrack.play();

            /*
             * Start the input and output threads.
             */
            inputThread.start();
            outputThread.start();

            started = true;
        }
    }

    /**
     * Stops the reader.
     * 
     * @see #start()
     */
    public void stop() {

        if (started) {

            /*
             * Stop the input and output threads.
             */
            outputThread.interrupt();
            try {
                outputThread.join();
            } catch (InterruptedException e) {
            }
            outputThread = null;

            inputThread.interrupt();
            try {
                inputThread.join();
            } catch (InterruptedException e) {
            }
            inputThread = null;

            /*
             * Stop the audio track and recorder.
             */
            audioTrack.stop();
            audioRecord.stop();

            /*
             * Delete the audio buffers.
             */
            playBuffer = null;
            recordBuffer = null;

            /*
             * Delete the audio track and recorder.
             */
            audioTrack.release();
            audioTrack = null;
            audioRecord.release();
            audioRecord = null;

            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);

            started = false;
        }
    }

    /**
     * Resets the reader.
     */
    public void reset() {
        reset(null);
    }

    /**
     * Asynchronously resets the reader.
     * 
     * @param listener
     *            The reset-complete listener object.
     */
    public void reset(OnResetCompleteListener listener) {

        synchronized (this) {
            stateMachine.setState(CARD_UNKNOWN);
        }

        new Thread(new ResetTask(this, listener)).start();
    }

    /**
     * Sends a command to make the reader into sleep mode.
     * 
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean sleep() {

        byte[] command = {
            (byte) 0x63
        };

        return sendCommand(command);
    }

    /**
     * Sends a command to get the firmware version of the reader.
     * 
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean getFirmwareVersion() {

        byte[] command = {
            (byte) 0x6F
        };

        return sendCommand(command);
    }

    /**
     * Sends a command to get the status of the reader. The status data is
     * returned via the status-available listener.
     * 
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     * @see #setOnStatusAvailableListener(OnStatusAvailableListener)
     */
    public boolean getStatus() {

        byte[] command = {
            (byte) 0x6E
        };

        return sendCommand(command);
    }

    /**
     * Sends a command to set the sleep timeout of the reader.
     * 
     * @param timeout
     *            The sleep timeout.
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean setSleepTimeout(int timeout) {

        byte[] command = {
            (byte) 0x6C, (byte) timeout
        };

        return sendCommand(command);
    }

    /**
     * Sends a command to perform authentication with the reader. The result is
     * returned via the auth-complete listener.
     * 
     * @param masterKey
     *            The master key.
     * @see #authenticate(byte[], OnAuthCompleteListener)
     */
    public void authenticate(byte[] masterKey) {
        authenticate(masterKey, null);
    }

    /**
     * Asynchronously sends a command to perform authentication with the reader.
     * 
     * @param masterKey
     *            The master key.
     * @param listener
     *            The auth-complete listener object.
     * @see #authenticate(byte[])
     */
    public void authenticate(byte[] masterKey, OnAuthCompleteListener listener) {

        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }

        if (masterKey.length != 16) {
            throw new IllegalArgumentException("The master key length is not " +
                    "equal to 16 bytes.");
        }

        new Thread(new AuthTask(this, masterKey, listener)).start();
    }

    /**
     * Sends a command to get the custom ID of the reader. The custom ID is
     * returned via the custom-ID listener.
     * 
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     * @see #setOnCustomIdAvailableListener(OnCustomIdAvailableListener)
     */
    public boolean getCustomId() {

        byte[] command = {
            (byte) 0x6B
        };

        return sendCommand(command);
    }

    /**
     * Sends a command to set the custom ID of the reader. The custom ID can be
     * set only after authentication.
     * 
     * @param customId
     *            The custom ID (10 bytes).
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean setCustomId(byte[] customId) {

        byte[] data = new byte[16];
        byte[] command = new byte[data.length + 1];
        CRC16 crc = new CRC16();
        long crcValue;

        if (customId == null) {
            throw new IllegalArgumentException("The custom ID is null.");
        }

        if (customId.length != 10) {
            throw new IllegalArgumentException("The custom ID length is not " +
                    "equal to 10 bytes.");
        }

        System.arraycopy(customId, 0, data, 0, customId.length);

        crc.update(customId, 0, customId.length);
        crcValue = crc.getValue();

        data[customId.length] = (byte) ((crcValue >> 8) & 0xFF);
        data[customId.length + 1] = (byte) (crcValue & 0xFF);

        try {
            aesEncrypt(sessionKey, data, 0, data.length, command, 1);
            command[0] = (byte) 0x74;
            return sendCommand(command);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Sends a command to get the device ID of the reader. The device ID is
     * returned via the device-ID listener.
     * 
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     * @see #setOnDeviceIdAvailableListener(OnDeviceIdAvailableListener)
     */
    public boolean getDeviceId() {

        byte[] command = {
            (byte) 0x77
        };

        return sendCommand(command);
    }

    /**
     * Sends a command to set the master key of the reader.
     * 
     * @param masterKey
     *            The master key (16 bytes).
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean setMasterKey(byte[] masterKey) {

        byte[] iv = new byte[16];
        byte[] data = new byte[32];
        byte[] command = new byte[data.length + 1];

        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }

        if (masterKey.length != 16) {
            throw new IllegalArgumentException("The master key length is not " +
                    "equal to 16 bytes.");
        }

        System.arraycopy(masterKey, 0, data, 0, masterKey.length);

        try {
            aesEncrypt(masterKey, iv, 0, iv.length, data, 16);
            aesEncrypt(sessionKey, data, 0, data.length, command, 1);
            command[0] = (byte) 0x72;
            return sendCommand(command);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Sends a command to set the AES key of the reader.
     * 
     * @param aesKey
     *            The AES key (16 bytes).
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean setAesKey(byte[] aesKey) {

        byte[] iv = new byte[16];
        byte[] data = new byte[32];
        byte[] command = new byte[data.length + 1];

        if (aesKey == null) {
            throw new IllegalArgumentException("The AES key is null.");
        }

        if (aesKey.length != 16) {
            throw new IllegalArgumentException("The AES key length is not " +
                    "equal to 16 bytes.");
        }

        System.arraycopy(aesKey, 0, data, 0, aesKey.length);

        try {
            aesEncrypt(aesKey, iv, 0, iv.length, data, 16);
            aesEncrypt(sessionKey, data, 0, data.length, command, 1);
            command[0] = (byte) 0x73;
            return sendCommand(command);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Sends a command to get the DUKPT option of the reader. The DUKPT option
     * status is returned via the DUKPT-option listener.
     * 
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     * @see #setOnDukptOptionAvailableListener(OnDukptOptionAvailableListener)
     */
    public boolean getDukptOption() {

        byte[] command = {
            (byte) 0x6A
        };

        return sendCommand(command);
    }

    /**
     * Sends a command to set the DUKPT option of the reader.
     * 
     * @param enable
     *            <code>true</code> to enable the DUKPT option; otherwise,
     *            <code>false</code> to disable the option.
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean setDukptOption(boolean enable) {

        byte[] data = {
            0x00, 0x31, 0x24, 0x10, (byte) 0xF4, 0x59, (byte) 0xA6, 0x7E, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        byte[] dataNot = {
            0x7E, (byte) 0xA6, 0x59, (byte) 0xF4, 0x10, 0x24, 0x31, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        byte[] command = new byte[data.length + 1];

        try {
            aesEncrypt(sessionKey, enable ? data : dataNot, 0, data.length,
                    command, 1);
            command[0] = (byte) 0x75;
            return sendCommand(command);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Sends a command to initialize DUKPT in the reader.
     * 
     * @param iksn
     *            The initial key serial number (10 bytes).
     * @param ipek
     *            The IPEK (16 bytes).
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean initializeDukpt(byte[] iksn, byte[] ipek) {

        byte[] iv = new byte[16];
        byte[] data = new byte[48];
        byte[] command = new byte[data.length + 1];
        CRC16 crc = new CRC16();
        long crcValue;

        if (iksn == null) {
            throw new IllegalArgumentException("The IKSN is null.");
        }

        if (iksn.length != 10) {
            throw new IllegalArgumentException("The IKSN length is not equal " +
                    "to 10 bytes.");
        }

        if (ipek == null) {
            throw new IllegalArgumentException("The IPEK is null.");
        }

        if (ipek.length != 16) {
            throw new IllegalArgumentException("The IPEK length is not equal " +
                    "to 16 bytes.");
        }

        System.arraycopy(iksn, 0, data, 0, iksn.length);

        crc.update(iksn, 0, iksn.length);
        crcValue = crc.getValue();

        data[iksn.length] = (byte) ((crcValue >> 8) & 0xFF);
        data[iksn.length + 1] = (byte) (crcValue & 0xFF);

        System.arraycopy(ipek, 0, data, 16, ipek.length);

        try {
            aesEncrypt(ipek, iv, 0, iv.length, data, 32);
            aesEncrypt(sessionKey, data, 0, 16, command, 1);
            aesEncrypt(sessionKey, data, 16, 32, command, 17);
            command[0] = (byte) 0x76;
            return sendCommand(command);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Sends a command to get the track data options of the reader. The track
     * data options is returned via the track-data-option listener.
     * 
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     * @see #setOnTrackDataOptionAvailableListener(OnTrackDataOptionAvailableListener)
     */
    public boolean getTrackDataOption() {

        byte[] command = {
            (byte) 0xFC
        };

        return sendCommand(command);
    }

    /**
     * Sends a command to set the track data options of the reader. The options
     * can be set only after authentication.
     * 
     * @param options
     *            The track data options.
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean setTrackDataOption(int options) {

        byte[] data = new byte[16];
        byte[] command = new byte[data.length + 1];

        if ((options & TRACK_DATA_OPTION_ENCRYPTED_TRACK1) != 0) {
            data[0] = (byte) 'Z';
        }

        if ((options & TRACK_DATA_OPTION_ENCRYPTED_TRACK2) != 0) {
            data[1] = (byte) 'Z';
        }

        if ((options & TRACK_DATA_OPTION_MASKED_TRACK1) != 0) {
            data[2] = (byte) 'Z';
        }

        if ((options & TRACK_DATA_OPTION_MASKED_TRACK2) != 0) {
            data[3] = (byte) 'Z';
        }

        data[4] = (byte) 0xF4;
        data[5] = (byte) 0x86;
        data[6] = (byte) 0x3B;
        data[7] = (byte) 0x87;

        try {
            aesEncrypt(sessionKey, data, 0, data.length, command, 1);
            command[0] = (byte) 0xFB;
            return sendCommand(command);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Sends a command (escape command) to power on the PICC and reset the PICC.
     * The PICC answer-to-reset (ATR) is returned via the PICC-ATR listener.
     * 
     * @param timeout
     *            The timeout value.
     * @param cardType
     *            The PICC card type.
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     * @see #setOnPiccAtrAvailableListener(OnPiccAtrAvailableListener)
     */
    public boolean piccPowerOn(int timeout, int cardType) {

        byte[] command = {
                (byte) 0x80, (byte) timeout, (byte) cardType
        };

        return sendCommand(command);
    }

    /**
     * Sends a command (escape command) to transmit the command APDU to the PICC.
     * The response APDU is returned via the PICC-response-APDU listener.
     * 
     * @param timeout
     *            The timeout value.
     * @param data
     *            The command APDU.
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     * @see #setOnPiccResponseApduAvailableListener(OnPiccResponseApduAvailableListener)
     */
    public boolean piccTransmit(int timeout, byte[] data) {
        return piccTransmit(timeout, data, 0, data.length);
    }

    /**
     * Sends a command (escape command) to transmit the command APDU to the PICC.
     * The response APDU is returned via the PICC-response-APDU listener.
     * 
     * @param timeout
     *            The timeout value.
     * @param data
     *            The command APDU.
     * @param offset
     *            The starting position in the data buffer.
     * @param numBytes
     *            The number of bytes in the data buffer to send to the PICC.
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     * @see #setOnPiccResponseApduAvailableListener(OnPiccResponseApduAvailableListener)
     */
    public boolean piccTransmit(int timeout, byte[] data, int offset,
            int numBytes) {

        byte[] command;

        if (data == null) {
            throw new IllegalArgumentException("The command APDU is null.");
        }

        if (offset < 0) {
            throw new IllegalArgumentException("The offset is less than zero.");
        }

        if (numBytes <= 0) {
            throw new IllegalArgumentException("The number of bytes is less " +
                    "than or equal to zero.");
        }

        if (offset + numBytes > data.length) {
            throw new IllegalArgumentException("The command APDU length is " +
                    "too short.");
        }

        command = new byte[2 + numBytes];
        command[0] = (byte) 0x81;
        command[1] = (byte) timeout;

        System.arraycopy(data, offset, command, 2, numBytes);

        return sendCommand(command);
    }

    /**
     * Sends a command (escape command) to power off the PICC.
     * 
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean piccPowerOff() {

        byte[] command = {
            (byte) 0x82
        };

        return sendCommand(command);
    }

    /**
     * Sends a command (escape command) to set the RF configuration of the PICC.
     * 
     * @param config
     *            The RF configurations (19 bytes).
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean setPiccRfConfig(byte[] config) {

        byte[] command;

        if (config == null) {
            throw new IllegalArgumentException("The RF configuration is null.");
        }

        if (config.length != 19) {
            throw new IllegalArgumentException("The RF configuration length " +
                    "is not equal to 19.");
        }

        command = new byte[1 + config.length];
        command[0] = (byte) 0x83;

        System.arraycopy(config, 0, command, 1, config.length);

        return sendCommand(command);
    }

    /**
     * Performs an IOCTL command to power on or off the smart card, or reset the
     * smart card in the selected slot. Exception may be thrown for cold and warm
     * reset actions when no card is present in the selected slot.
     * 
     * @param slotNum
     *            The slot number. Always set to zero.
     * @param action
     *            The smart card power action to perform.
     * @param timeout
     *            The timeout period in milliseconds.
     * @return The response buffer.
     * @throws IllegalArgumentException
     *             if (1) the slot number is invalid, (2) the action code is
     *             invalid, or (3) the timeout is less than zero.
     * @throws RequestQueueFullException
     *             if the request queue is full.
     * @throws CommunicationTimeoutException
     *             if the communication timed out.
     * @throws CommunicationErrorException
     *             if a communication error occurred.
     * @throws RemovedCardException
     *             if a card removal from the selected slot was detected.
     * @throws UnresponsiveCardException
     *             if the card is unresponsive to the reset command.
     * @throws UnsupportedCardException
     *             if the card in the selected slot is not supported by the
     *             reader.
     * @see #CARD_POWER_DOWN
     * @see #CARD_COLD_RESET
     * @see #CARD_WARM_RESET
     */
    public byte[] power(int slotNum, int action, int timeout)
            throws RequestQueueFullException, CommunicationTimeoutException,
            CommunicationErrorException, RemovedCardException,
            UnresponsiveCardException, UnsupportedCardException {

        byte[] ret = null;

        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum +
                    ") is invalid.");
        }

        if ((action < 0) || (action > 2)) {
            throw new IllegalArgumentException("The action (" + action +
                    ") is invalid.");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout +
                    ") is less than zero.");
        }

        synchronized (this) {

            cardParameters.clear();

            try {

                switch (action) {
                case CARD_POWER_DOWN:
                    if (cardHandler.powerOff(slotNum, timeout) == CardCommandHandler.STATUS_ABSENT) {
                        stateMachine.setState(CARD_ABSENT);
                    } else {
                        stateMachine.setState(CARD_PRESENT);
                    }
                    break;

                case CARD_COLD_RESET:
                    cardHandler.powerOff(slotNum, timeout);

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    /* Fall through */
                case CARD_WARM_RESET:
                    byte[] atr = cardHandler.powerOn(slotNum, 0, timeout);
                    cardParameters.parseAtr(atr);
                    cardParameters.update();

                    if (stateMachine.getState() == CARD_SPECIFIC) {
                        cardHandler.setParameters(slotNum, cardParameters, timeout);
                    }

                    if ((atr != null) && (atr.length > 0)) {

                        /*
                         * Return a copy of the response.
                         */

                        ret = new byte[atr.length];
                        System.arraycopy(atr, 0, ret, 0, atr.length);
                    }
                    break;

                default: /* Do nothing */
                }

            } catch (RemovedCardException e) {
                stateMachine.setState(CARD_ABSENT);
                throw e;
            }
        }

        return ret;
    }

    /**
     * Performs an IOCTL command to set the active communication protocol. An
     * exception is thrown if there is a problem during protocol negotiation;
     * the caller is then expected to perform a cold reset again.
     * 
     * @param slotNum
     *            The slot number. Always set to zero.
     * @param preferredProtocols
     *            The preferred protocols.
     * @param timeout
     *            The timeout period in milliseconds.
     * @return The active protocol (T=0 or T=1).
     * @throws IllegalArgumentException
     *             if (1) the slot number is invalid, (2) the protocol code is
     *             invalid, or (3) the timeout is less than zero.
     * @throws ProtocolMismatchException
     *             if the preferred protocol does not match with the card.
     * @throws InvalidDeviceStateException
     *             if the current state is not negotiable.
     * @throws RequestQueueFullException
     *             if the request queue is full.
     * @throws CommunicationTimeoutException
     *             if the communication timed out.
     * @throws CommunicationErrorException
     *             if a communication error occurred.
     * @throws RemovedCardException
     *             if a card removal from the selected slot was detected.
     * @throws UnresponsiveCardException
     *             if the card is unresponsive to the specific mode (T=0 or T=1)
     *             setting command.
     * @throws UnsupportedCardException
     *             if the card in the selected slot is not supported by the
     *             reader.
     * @see #PROTOCOL_TX
     * @see #PROTOCOL_T0
     * @see #PROTOCOL_T1
     * @see #PROTOCOL_UNDEFINED
     * @see #PROTOCOL_RAW
     * @see #PROTOCOL_OPTIMAL
     * @see #PROTOCOL_DEFAULT
     */
    public int setProtocol(int slotNum, int preferredProtocols, int timeout)
            throws ProtocolMismatchException, InvalidDeviceStateException,
            RequestQueueFullException, CommunicationTimeoutException,
            CommunicationErrorException, RemovedCardException,
            UnresponsiveCardException, UnsupportedCardException {

        Exception error = null;
        boolean flagContinue = false;

        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum +
                    ") is invalid.");
        }

        if ((preferredProtocols & (PROTOCOL_T0 | PROTOCOL_T1)) == 0) {
            throw new IllegalArgumentException("The preferred protocols (" +
                    Integer.toHexString(preferredProtocols) + ") is invalid.");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout +
                    ") is less than zero.");
        }

        synchronized (this) {

            int cardState = stateMachine.getState();
            int cardProtocolSupported = cardParameters.getProtocolsSupported();
            PtsData pts = cardParameters.getPtsData();

            if (cardState < CARD_NEGOTIABLE) {
                throw new InvalidDeviceStateException(
                        "The current state is not equal to negotiable.");

            } else if (cardState != CARD_SPECIFIC) {

                /*
                 * Select T=1 if both sides support it; otherwise, T=0.
                 */
                int protocolSelected = 0;

                if (((preferredProtocols & PROTOCOL_T1) != 0) &&
                        ((cardProtocolSupported & PROTOCOL_T1) != 0)) {
                    protocolSelected = PROTOCOL_T1;

                } else if (((preferredProtocols & PROTOCOL_T0) != 0) &&
                        ((cardProtocolSupported & PROTOCOL_T0) != 0)) {
                    protocolSelected = PROTOCOL_T0;

                } else {
                    throw new ProtocolMismatchException(
                            "The preferred protocols does not match with the card.");
                }

                if ((preferredProtocols & PROTOCOL_DEFAULT) != 0) {
                    pts.setType(0);
                } else {
                    pts.setType(1);
                }

                cardParameters.update();

                while (true) {
                    flagContinue = false;

                    if ((protocolSelected & PROTOCOL_T1) != 0) {
                        cardParameters.setProtocol(PROTOCOL_T1);
                    } else {
                        cardParameters.setProtocol(PROTOCOL_T0);
                    }

                    try {
                        cardHandler.setParameters(slotNum, cardParameters, timeout);
                        flagContinue = true;

                    } catch (ReaderException e) {

                        flagContinue = false;
                        error = e;

                        if (error instanceof RemovedCardException) {
                            // Card removed
                            break;
                        }
                    }

                    if (flagContinue) {

                        /*
                         * Copy the PTS settings to the card parameters and exit
                         * the loop.
                         */

                        error = null;
                        cardParameters.setDataRate(pts.getDataRate());
                        cardParameters.setFidi(pts.getFidi());
                        break;
                    }

                    if (pts.getType() != 0) {

                        /*
                         * Retry with the default parameters after a cold
                         * reset.
                         */

                        pts.setType(0);

                        try {
                            power(slotNum, CARD_COLD_RESET, timeout);
                            continue;
                        } catch (ReaderException e) {
                            error = e;
                        }
                    }

                    break;
                }

                if (flagContinue) {

                    /* success */

                    stateMachine.setState(CARD_SPECIFIC);

                } else {

                    /*
                     * Clear the protocol after a failed negotiation.
                     */

                    cardParameters.setProtocol(PROTOCOL_UNDEFINED);
                }

            } else {

                /*
                 * The card is already in specific mode. Check the specified
                 * protocol type with the active protocol.
                 */

                if ((cardParameters.getProtocol() & preferredProtocols) == 0) {
                    throw new ProtocolMismatchException(
                            "The preferred protocols does not match with the card.");
                }
            }

            if (error != null) {

                if (error instanceof RequestQueueFullException) {
                    throw (RequestQueueFullException) error;

                } else if (error instanceof CommunicationTimeoutException) {
                    throw (CommunicationTimeoutException) error;

                } else if (error instanceof CommunicationErrorException) {
                    throw (CommunicationErrorException) error;

                } else if (error instanceof RemovedCardException) {
                    stateMachine.setState(CARD_ABSENT);
                    throw (RemovedCardException) error;

                } else if (error instanceof UnresponsiveCardException) {
                    throw (UnresponsiveCardException) error;

                } else if (error instanceof UnsupportedCardException) {
                    throw (UnsupportedCardException) error;
                }
            }
        }

        return cardParameters.getProtocol();
    }

    /**
     * Performs a transparent exchange with the card.
     * 
     * @param slotNum
     *            The slot number. Always set to zero.
     * @param buffer
     *            The command buffer.
     * @param timeout
     *            The timeout period in milliseconds.
     * @return The response buffer.
     * @throws IllegalArgumentException
     *             if (1) the slot number is invalid, (2) the command buffer is
     *             null or zero length, or (3) the timeout is less than zero.
     * @throws InvalidDeviceStateException
     *             if the current state is not specific or the active protocol
     *             is undefined.
     * @throws RequestQueueFullException
     *             if the request queue is full.
     * @throws CommunicationTimeoutException
     *             if the communication timed out.
     * @throws CommunicationErrorException
     *             if a communication error occurred.
     * @throws RemovedCardException
     *             if a card removal from the selected slot was detected.
     * @throws CardTimeoutException
     *             if the card timed out.
     */
    public byte[] transmit(int slotNum, byte[] buffer, int timeout)
            throws InvalidDeviceStateException, RequestQueueFullException,
            CommunicationTimeoutException, CommunicationErrorException,
            RemovedCardException, CardTimeoutException {

        byte[] ret = null;

        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum +
                    ") is invalid.");
        }

        if (buffer == null) {
            throw new IllegalArgumentException("The command is null.");
        }

        if (buffer.length == 0) {
            throw new IllegalArgumentException("The command length is equal "
                    + "to zero.");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout +
                    ") is less than zero.");
        }

        synchronized (this) {

            if (stateMachine.getState() != CARD_SPECIFIC)
                throw new InvalidDeviceStateException(
                        "The current state is not equal to specific.");

            else if (cardParameters.getProtocol() == PROTOCOL_UNDEFINED)
                throw new InvalidDeviceStateException(
                        "The active protocol is not equal to either T=0 or T=1.");

            try {
                ret = cardHandler.transmit(slotNum, buffer, timeout);

            } catch (RemovedCardException e) {
                stateMachine.setState(CARD_ABSENT);
                throw e;
            }
        }

        return ret;
    }

    /**
     * Performs an IOCTL command to read or write certain configuration
     * parameters of the reader.
     * 
     * @param slotNum
     *            The slot number. Always set to zero.
     * @param controlCode
     *            The operation for the reader to perform.
     * @param buffer
     *            The buffer which may contain the reader control instructions.
     * @param timeout
     *            The timeout period in milliseconds.
     * @return The response buffer.
     * @throws IllegalArgumentException
     *             if (1) the slot number is invalid, (2) the IOCTL control code
     *             is invalid, (3) the buffer is null or zero length, or (4) the
     *             timeout is less than zero.
     * @throws RequestQueueFullException
     *             if the request queue is full.
     * @throws CommunicationTimeoutException
     *             if the communication timed out.
     * @throws CommunicationErrorException
     *             if a communication error occurred.
     * @throws RemovedCardException
     *             if a card removal from the selected slot was detected.
     * @throws CardTimeoutException
     *             if the card timed out.
     */
    public byte[] control(int slotNum, int controlCode, byte[] buffer,
            int timeout) throws RequestQueueFullException,
            CommunicationTimeoutException, CommunicationErrorException,
            RemovedCardException, CardTimeoutException {

        byte[] ret = null;

        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum +
                    ") is invalid.");
        }

        if (buffer == null) {
            throw new IllegalArgumentException("The command is null.");
        }

        if (buffer.length == 0) {
            throw new IllegalArgumentException("The command length is equal "
                    + "to zero.");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout +
                    ") is less than zero.");
        }

        switch (controlCode) {
        case IOCTL_CCID_ESCAPE:

            synchronized (this) {
                ret = cardHandler.escape(slotNum, buffer, timeout);
            }
            break;

        case IOCTL_CCID_XFR_BLOCK:

            synchronized (this) {
                ret = cardHandler.transmit(slotNum, buffer, timeout);
            }
            break;

        default:
            throw new IllegalArgumentException("The control code (" +
                    controlCode + ") is invalid.");
        }

        return ret;
    }

    /**
     * Gets the ATR string from a powered smart card.
     * 
     * @param slotNum
     *            The slot number. Always set to zero.
     * @return The ATR string or <code>null</code> if the ATR string is not
     *         available.
     * @throws IllegalArgumentException
     *             if the slot number is invalid.
     */
    public byte[] getAtr(int slotNum) {

        byte[] atr = null;

        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum +
                    ") is invalid.");
        }

        synchronized (this) {

            byte[] temp = cardParameters.getAtr();

            if ((temp != null) && (temp.length > 0)) {
                atr = new byte[temp.length];
                System.arraycopy(temp, 0, atr, 0, temp.length);
            }
        }

        return atr;
    }

    /**
     * Gets the current state of the reader.
     * 
     * @param slotNum
     *            The slot number. Always set to zero.
     * @return The current state of the reader.
     * @throws IllegalArgumentException
     *             if the slot number is invalid.
     * @see #CARD_UNKNOWN
     * @see #CARD_ABSENT
     * @see #CARD_PRESENT
     * @see #CARD_POWERED
     * @see #CARD_NEGOTIABLE
     * @see #CARD_SPECIFIC
     */
    public int getState(int slotNum) {

        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum +
                    ") is invalid.");
        }

        int cardState;

        synchronized (this) {
            cardState = stateMachine.getState();
        }

        return cardState;
    }

    /**
     * Gets the active protocol of a powered smart card.
     * 
     * @param slotNum
     *            The slot number. Always set to zero.
     * @return The active protocol of the smart card. Reader should have already
     *         been reset (warm/cold) and set to specific mode before this method
     *         is called.
     * @throws IllegalArgumentException
     *             if the slot number is invalid.
     * @see #PROTOCOL_UNDEFINED
     * @see #PROTOCOL_T0
     * @see #PROTOCOL_T1
     * @see #PROTOCOL_TX
     */
    public int getProtocol(int slotNum) {

        int protocol;

        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum +
                    ") is invalid.");
        }

        synchronized (this) {
            protocol = cardParameters.getProtocol();
        }

        return protocol;
    }

    /**
     * Sends a command to the reader.
     * 
     * @param command
     *            The command.
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean sendCommand(byte[] command) {
        return sendCommand(command, 0, command.length);
    }

    /**
     * Sends a command to the reader.
     * 
     * @param command
     *            The command.
     * @param offset
     *            The starting position in the command buffer.
     * @param len
     *            The number of bytes in the command buffer to send.
     * @return <code>true</code> if the command is sent successfully; otherwise,
     *         <code>false</code>.
     */
    public boolean sendCommand(byte[] command, int offset, int len) {

        byte[] frame = createFrame(command, offset, len);
        return frame != null ? sendFrame(frame) : false;
    }

    /**
     * Creates a command frame.
     * 
     * @param command
     *            The command buffer.
     * @return The command frame or <code>null</code> if the parameters are
     *         invalid.
     */
    public byte[] createFrame(byte[] command) {
        return createFrame(command, 0, command.length);
    }

    /**
     * Creates a command frame.
     * 
     * @param command
     *            The command buffer.
     * @param offset
     *            The starting position in the command buffer.
     * @param len
     *            The number of bytes in the command buffer to send.
     * @return The command frame or <code>null</code> if the parameters are
     *         invalid.
     */
    public byte[] createFrame(byte[] command, int offset, int len) {

        byte[] frame = null;
        long crcValue;

        if ((command != null) && (offset >= 0) && (len >= 0) &&
                ((offset + len) <= command.length)) {

            int payloadLen = len + 2, frameLen = payloadLen + 3;

            frame = new byte[frameLen];
            frame[0] = (byte) 0x23;
            frame[1] = (byte) (payloadLen >> 8);
            frame[2] = (byte) payloadLen;

            System.arraycopy(command, offset, frame, 3, len);

            CRC16 crc = new CRC16();
            crc.update(frame, 0, frame.length - 2);
            crcValue = crc.getValue();

            frame[frame.length - 2] = (byte) (crcValue & 0xFF);
            frame[frame.length - 1] = (byte) ((crcValue >> 8) & 0xFF);
        }

        return frame;
    }

    /**
     * Sends a command frame to the reader.
     * 
     * @param frame
     *            The command frame.
     * @return <code>true</code> if the command frame is sent successfully;
     *         otherwise, <code>false</code>.
     */
    public boolean sendFrame(byte[] frame) {

        boolean ret = false;

        if (frame != null) {

            RequestItem request = new RequestItem();
            request.setFrame(frame);

            synchronized (requestQueue) {
                ret = requestQueue.offer(request);
            }
        }

        return ret;
    }

    /**
     * Checks the check-sum value of a command frame or response frame.
     * 
     * @param bytes
     *            The command frame or response frame.
     * @return <code>true</code> if the check-sum value in the frame is correct;
     *         otherwise, <code>false</code>.
     */
    public boolean verifyData(byte[] bytes) {
        return verifyData(bytes, 0, bytes.length);
    }

    /**
     * Checks the check-sum value at the end of a byte buffer.
     * 
     * @param bytes
     *            The byte buffer.
     * @param offset
     *            The starting position in the byte buffer.
     * @param len
     *            The number of bytes including the check-sum.
     * @return <code>true</code> if the check-sum value for the byte buffer is
     *         equal to the provided check-sum value; otherwise,
     *         <code>false</code>.
     */
    public boolean verifyData(byte[] bytes, int offset, int len) {

        boolean result = false;
        CRC16 crc = new CRC16();
        long crcValue = 0;

        if ((bytes == null) || (offset < 0) || (len < 3) ||
                ((offset + len) > bytes.length)) {
            return result;
        }

        crc.update(bytes, offset, len - 2);

        crcValue = (bytes[offset + len - 2] & 0xFF) |
                ((bytes[offset + len - 1] & 0xFF) << 8);

        if (crc.getValue() == crcValue) {
            result = true;
        }

        return result;
    }

    /**
     * Encrypts the byte buffer with AES in CBC mode and a zero IV.
     */
    private static int aesEncrypt(byte[] key, byte[] buffer, int offsetBuffer,
            int len, byte[] result, int offsetResult)
            throws GeneralSecurityException {

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] iv = new byte[16];

        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));

        return cipher.doFinal(buffer, offsetBuffer, len, result, offsetResult);
    }

    /**
     * Callback interface for the reset-complete event.
     */
    public interface OnResetCompleteListener {

        /**
         * This method is called when the reset operation is completed.
         * 
         * @param reader
         *            The reader.
         */
        public void onResetComplete(AudioJackReader reader);
    }

    /**
     * Callback interface for the result-available event.
     */
    public interface OnResultAvailableListener {

        /**
         * This method is called when a result value is available.
         * 
         * @param reader
         *            The reader.
         * @param result
         *            The result object.
         */
        public void onResultAvailable(AudioJackReader reader, Result result);
    }

    /**
     * Callback interface for the status-available event.
     */
    public interface OnStatusAvailableListener {

        /**
         * This method is called when the reader status is available.
         * 
         * @param reader
         *            The reader.
         * @param status
         *            The status object.
         */
        public void onStatusAvailable(AudioJackReader reader, Status status);
    }

    /**
     * Callback interface for the firmware-version-available event.
     */
    public interface OnFirmwareVersionAvailableListener {

        /**
         * This method is called when the firmware version is available.
         * 
         * @param reader
         *            The reader.
         * @param firmwareVersion
         *            The firmware version string.
         */
        public void onFirmwareVersionAvailable(AudioJackReader reader,
                String firmwareVersion);
    }

    /**
     * Callback interface for the track-data-available event.
     */
    public interface OnTrackDataAvailableListener {

        /**
         * This method is called when the track data is available.
         * 
         * @param reader
         *            The reader.
         * @param trackData
         *            The track data object.
         */
        public void onTrackDataAvailable(AudioJackReader reader, TrackData trackData);
    }

    /**
     * Callback interface for the raw-data-available event.
     */
    public interface OnRawDataAvailableListener {

        /**
         * This method is called when the raw data is available.
         * 
         * @param reader
         *            The reader.
         * @param rawData
         *            The raw data.
         */
        public void onRawDataAvailable(AudioJackReader reader, byte[] rawData);
    }

    /**
     * Callback interface for the auth-complete event.
     */
    public interface OnAuthCompleteListener {

        /**
         * This method is called when the authentication operation is
         * completed.
         * 
         * @param reader
         *            The reader.
         * @param errorCode
         *            The authentication error code.
         */
        public void onAuthComplete(AudioJackReader reader, int errorCode);
    }

    /**
     * Callback interface for the custom-ID event.
     */
    public interface OnCustomIdAvailableListener {

        /**
         * This method is called when the custom ID of the reader is available.
         * 
         * @param reader
         *            The reader.
         * @param customId
         *            The custom ID (10 bytes).
         */
        public void onCustomIdAvailable(AudioJackReader reader, byte[] customId);
    }

    /**
     * Callback interface for the device-ID event.
     */
    public interface OnDeviceIdAvailableListener {

        /**
         * This method is called when the device ID of the reader is available.
         * 
         * @param reader
         *            The reader.
         * @param deviceId
         *            The device ID (8 bytes).
         */
        public void onDeviceIdAvailable(AudioJackReader reader, byte[] deviceId);
    }

    /**
     * Callback interface for the DUKPT-option event.
     */
    public interface OnDukptOptionAvailableListener {

        /**
         * This method is called when the DUKPT option of the reader is
         * available.
         * 
         * @param reader
         *            The reader.
         * @param enabled
         *            <code>true</code> if the DUKPT option is enabled;
         *            otherwise, <code>false</code> if the option is disabled.
         */
        public void onDukptOptionAvailable(AudioJackReader reader, boolean enabled);
    }

    /**
     * Callback interface for the track-data-option event.
     */
    public interface OnTrackDataOptionAvailableListener {

        /**
         * This method is called when the track data option of the reader is
         * available.
         * 
         * @param reader
         *            The reader.
         * @param options
         *            The track data option flags.
         */
        public void onTrackDataOptionAvailable(AudioJackReader reader, int options);
    }

    /**
     * Callback interface for the PICC-ATR event.
     */
    public interface OnPiccAtrAvailableListener {

        /**
         * This method is called when the PICC ATR is available.
         * 
         * @param reader
         *            The reader.
         * @param atr
         *            The PICC answer-to-reset data.
         */
        public void onPiccAtrAvailable(AudioJackReader reader, byte[] atr);
    }

    /**
     * Callback interface for the PICC-response-APDU event.
     */
    public interface OnPiccResponseApduAvailableListener {

        /**
         * This method is called when the PICC response APDU is available.
         * 
         * @param reader
         *            The reader.
         * @param response
         *            The PICC response APDU.
         */
        public void onPiccResponseApduAvailable(AudioJackReader reader, byte[] response);
    }

    enum BitState {
        STARTBIT, SAMEBIT, NEXTBIT, STOPBIT, STARTBIT_FALL, DECODE
    }

    final class ResetTask implements Runnable {

        private AudioJackReader reader;
        private OnResetCompleteListener listener;

        public ResetTask(AudioJackReader reader, OnResetCompleteListener listener) {
            this.reader = reader;
            this.listener = listener;
        }

        @Override
        public final void run() {

            synchronized (reader) {

                reader.outputEnabled = false;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                reader.outputEnabled = true;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                if (listener != null) {
                    listener.onResetComplete(reader);
                } else if (reader.resetCompleteListener != null) {
                    reader.resetCompleteListener.onResetComplete(reader);
                }
            }
        }
    }

    final class AuthTask implements Runnable {

        private AudioJackReader reader;
        private byte[] masterKey;
        private OnAuthCompleteListener listener;

        public AuthTask(AudioJackReader reader, byte[] masterKey,
                OnAuthCompleteListener listener) {

            this.reader = reader;
            this.masterKey = masterKey;
            this.listener = listener;
        }

        @Override
        public final void run() {

            synchronized (reader) {

                SecureRandom random = new SecureRandom();
                byte[] tester = new byte[16], cardChallenge = new byte[16],
                        auth = new byte[16];
                int errorCode;

                Arrays.fill(reader.sessionKey, (byte) 0x00);

                errorCode = requestChallenge(cardChallenge);

                if (errorCode == AUTH_ERROR_SUCCESS) {

                    random.nextBytes(tester);
                    errorCode = exchangeAuthKeys(tester, cardChallenge, auth);

                    if (errorCode == AUTH_ERROR_SUCCESS) {

                        if (!Arrays.equals(tester, auth)) {
                            errorCode = AUTH_ERROR_FAILURE;
                        } else {
                            System.arraycopy(tester, 0, reader.sessionKey, 0, 8);
                            System.arraycopy(cardChallenge, 0, reader.sessionKey,
                                    8, 8);
                        }
                    }
                }

                if (listener != null) {
                    listener.onAuthComplete(reader, errorCode);
                } else if (reader.authCompleteListener != null) {
                    reader.authCompleteListener.onAuthComplete(reader, errorCode);
                }
            }
        }

        private int requestChallenge(byte[] cardChallenge) {

            byte[] command = {
                (byte) 0x70
            };
            SecretKeySpec secretKeySpec;
            Cipher cipher;
            int errorCode = AUTH_ERROR_FAILURE;
            byte[] iv = new byte[16];

            reader.authResponse1Ready = false;
            reader.responseReady = false;

            reader.sendCommand(command);

            synchronized (reader.responseLock) {

                if (!reader.authResponse1Ready && !reader.responseReady) {
                    try {
                        reader.responseLock.wait(5000);
                    } catch (InterruptedException e) {
                    }
                }

                if (reader.authResponse1Ready) {
                    try {
                        secretKeySpec = new SecretKeySpec(masterKey, "AES");
                        cipher = Cipher.getInstance("AES/CBC/NoPadding");
                        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec,
                                new IvParameterSpec(iv));
                        cipher.doFinal(reader.authResponse1, 0,
                                reader.authResponse1.length, cardChallenge, 0);
                        errorCode = AUTH_ERROR_SUCCESS;
                    } catch (GeneralSecurityException e) {
                    }
                } else if (reader.responseReady) {
                    errorCode = AUTH_ERROR_FAILURE; // A result frame was returned instead
                } else {
                    errorCode = AUTH_ERROR_TIMEOUT; // Timed out
                }

                reader.authResponse1Ready = false;
                reader.responseReady = false;
            }

            return errorCode;
        }

        private int exchangeAuthKeys(byte[] tester, byte[] cardChallenge,
                byte[] auth) {

            byte[] data = new byte[32];
            byte[] command = new byte[data.length + 1];
            SecretKeySpec secretKeySpec;
            Cipher cipher;
            int errorCode = AUTH_ERROR_SUCCESS;
            byte[] iv = new byte[16];

            command[0] = (byte) 0x71;

            System.arraycopy(tester, 0, data, 0, tester.length);
            System.arraycopy(cardChallenge, 0, data, tester.length,
                    cardChallenge.length);

            try {
                secretKeySpec = new SecretKeySpec(masterKey, "AES");
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
                cipher.doFinal(data, 0, data.length, command, 1);
                errorCode = AUTH_ERROR_SUCCESS;
            } catch (GeneralSecurityException e) {
                errorCode = AUTH_ERROR_FAILURE;
            }

            if (errorCode == AUTH_ERROR_SUCCESS) {

                reader.authResponse2Ready = false;
                reader.responseReady = false;

                reader.sendCommand(command);

                synchronized (reader.responseLock) {

                    if (!reader.authResponse2Ready && !reader.responseReady) {
                        try {
                            reader.responseLock.wait(5000);
                        } catch (InterruptedException e) {
                        }
                    }

                    if (reader.authResponse2Ready) {
                        try {
                            secretKeySpec = new SecretKeySpec(masterKey, "AES");
                            cipher = Cipher.getInstance("AES/CBC/NoPadding");
                            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec,
                                    new IvParameterSpec(iv));
                            cipher.doFinal(reader.authResponse2, 0,
                                    reader.authResponse2.length, auth, 0);
                        } catch (GeneralSecurityException e) {
                            errorCode = AUTH_ERROR_FAILURE;
                        }
                    } else if (reader.responseReady) {
                        errorCode = AUTH_ERROR_FAILURE; // A result frame was returned instead
                    } else {
                        errorCode = AUTH_ERROR_TIMEOUT; // Timed out
                    }

                    reader.authResponse2Ready = false;
                    reader.responseReady = false;
                }
            }

            return errorCode;
        }
    }

    final class AudioInputTask implements Runnable {

        private AudioJackReader reader;

        private AudioInputTask() {
            super();
            reader = AudioJackReader.this;
        }

        @Override
        public final void run() {

            int bufferSize, bit;
            boolean channel1Enable = true, channel2Enable = true;
            BitDecoder decoder1 = new BitDecoder();
            BitDecoder decoder2 = new BitDecoder();
            ByteFramer framer1 = new ByteFramer();
            ByteFramer framer2 = new ByteFramer();
            Integer result;
            byte[] frame = null;

            while (!reader.inputThread.isInterrupted()) {

                bufferSize = reader.audioRecord.read(reader.recordBuffer, 0,
                        reader.recordBuffer.length);

                if (channel1Enable) {
                    framer1.endOfBlock();
                }

                if (channel2Enable) {
                    framer2.endOfBlock();
                }

                /*
                 * Remove the noise in the signal.
                 */
                for (int i = 0; i < bufferSize; i++) {
                    if (reader.recordBuffer[i] < 0) {
                        reader.recordBuffer[i] = -32768;
                    } else {
                        reader.recordBuffer[i] = 32767;
                    }
                }
                for (int i = 1; i < bufferSize - 1; i++) {
                    if ((reader.recordBuffer[i - 1] <= -32768) &&
                            (reader.recordBuffer[i] >= 32767) &&
                            (reader.recordBuffer[i + 1] <= -32768)) {
                        reader.recordBuffer[i] = -32768;
                    } else if ((reader.recordBuffer[i - 1] >= 32767) &&
                            (reader.recordBuffer[i] <= -32768) &&
                            (reader.recordBuffer[i + 1] >= 32767)) {
                        reader.recordBuffer[i] = 32767;
                    }
                }
                for (int i = 1; i < bufferSize - 2; i++) {
                    if ((reader.recordBuffer[i - 1] <= -32768) &&
                            (reader.recordBuffer[i] >= 32767) &&
                            (reader.recordBuffer[i + 1] >= 32767) &&
                            (reader.recordBuffer[i + 2] <= -32768)) {
                        reader.recordBuffer[i] = -32768;
                        reader.recordBuffer[i + 1] = -32768;
                    } else if ((reader.recordBuffer[i - 1] >= 32767) &&
                            (reader.recordBuffer[i] <= -32768) &&
                            (reader.recordBuffer[i + 1] <= -32768) &&
                            (reader.recordBuffer[i + 2] >= 32767)) {
                        reader.recordBuffer[i] = 32767;
                        reader.recordBuffer[i + 1] = 32767;
                    }
                }

                for (int i = 0; (i < bufferSize) &&
                        !reader.inputThread.isInterrupted(); i++) {

                    bit = reader.recordBuffer[i] < 0 ? 0 : 1;

                    if (channel1Enable) {

                        result = decoder1.decodeBit(bit);

                        if (result != null) {

                            frame = framer1.addByte(result);

                            if (frame != null) {

                                if (channel2Enable) {
                                    if (reader.verifyData(frame)) {
                                        channel2Enable = false;
                                    }
                                }

                                new Thread(new FrameDispatchTask(reader, frame)).start();

                                if (reader.rawDataListener != null) {
                                    new Thread(new RawDataTask(reader, frame)).start();
                                }
                            }
                        }
                    }

                    if (channel2Enable) {

                        result = decoder2.decodeBit(bit ^ 1);

                        if (result != null) {

                            frame = framer2.addByte(result);

                            if (frame != null) {

                                if (channel1Enable) {
                                    if (reader.verifyData(frame)) {
                                        channel1Enable = false;
                                    }
                                }

                                new Thread(new FrameDispatchTask(reader, frame)).start();

                                if (reader.rawDataListener != null) {
                                    new Thread(new RawDataTask(reader, frame)).start();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    final class AudioOutputTask implements Runnable {

        private AudioJackReader reader;

        private AudioOutputTask() {
            super();
            reader = AudioJackReader.this;
        }

        @Override
        public final void run() {

            int byteTx = 0;
            BitState bitState = BitState.STARTBIT;
            short[] lowHighData = new short[16], highLowData = new short[16],
                    highHalfData = new short[16], lowHalfData = new short[16];
            int oldBit = 1, parity = 0, nextByte = 0, phase = 0, bit;
            short[] currentData = null;
            int dataRemaining = 0, index = 0, totalBits = 0, totalBytes = 0;
            byte[] data = null;
            RequestItem request = null;

            for (int m = 0; m < 16; m++) {
                /*
                 * Full wavelength. 1 x 16 samples/wavelength.
                 */
                lowHighData[m] = (short) (-Math.sin((2 * Math.PI / 16) * (m + 1)) * 32767);
                highLowData[m] = (short) (Math.sin((2 * Math.PI / 16) * (m + 1)) * 32767);
                /*
                 * Half wavelength over 16 samples.
                 */
                highHalfData[m] = (short) (Math.sin((Math.PI / 16) * (m + 1)) * 32767);
                lowHalfData[m] = (short) (-Math.sin((Math.PI / 16) * (m + 1)) * 32767);
            }

            while (!reader.outputThread.isInterrupted()) {

                if (reader.outputEnabled) {

                    /*
                     * Silence the second channel.
                     */
                    for (int k = 1; k < reader.playBuffer.length; k += 2) {

                        if (reader.outputThread.isInterrupted()) {
                            break;
                        }

                        reader.playBuffer[k] = 0;
                    }

                } else {

                    /*
                     * Off-frequency pilot tone on the second channel.
                     */
                    for (int k = 1; (k < reader.playBuffer.length) &&
                            !reader.outputThread.isInterrupted(); k += 2) {

                        reader.playBuffer[k] = (short) (Math.sin(Math.PI * (phase / 1.1) + 0.5) * 32767);
                        if (++phase < 0) {
                            phase = 0;
                        }
                    }

                    /*
                     * Discard the pending requests.
                     */
                    request = null;
                    data = null;
                    dataRemaining = 0;

                    synchronized (reader.requestQueue) {
                        if (reader.requestQueue.size() > 0) {
                            reader.requestQueue.clear();
                        }
                        totalBytes = 0;
                    }
                }

                /*
                 * Populate the first channel with the request data.
                 */
                int at = 0;
                while ((at < reader.playBuffer.length) &&
                        !reader.outputThread.isInterrupted()) {

                    if (index >= 16) {

                        if (totalBits >= 15) {

                            /*
                             * The current byte is sent. Fetch the next byte.
                             */
                            boolean nextByteReady = false;

                            if (request == null) {

                                synchronized (reader.requestQueue) {
                                    request = reader.requestQueue.poll();
                                }

                                if (request != null) {
                                    data = request.getFrame();
                                    dataRemaining = data.length;
                                    totalBytes = 0;
                                }
                            }

                            if (request != null) {

                                if (dataRemaining > 0) {
                                    nextByte = data[totalBytes] & 0xFF;
                                    dataRemaining--;
                                    nextByteReady = true;
                                    totalBytes++;
                                } else {
                                    nextByteReady = false;
                                }

                                if (dataRemaining == 0) {
                                    data = null;
                                    request = null;
                                }
                            }

                            if (nextByteReady) {
                                bitState = BitState.STARTBIT;
                            } else {
                                bitState = BitState.NEXTBIT;
                            }

                        } else {
                            bitState = BitState.NEXTBIT;
                        }
                    }

                    switch (bitState) {
                    case STARTBIT:

                        totalBits = 0;
                        parity = 0;
                        bitState = BitState.NEXTBIT;
                        byteTx = nextByte;
                        /* Fall through */
                    case NEXTBIT:

                        if (totalBits == 0) { /* First bit is startbit */
                            bit = 0;

                        } else if (totalBits == 9) { /* Tenth bit is parity bit */
                            bit = parity & 1;

                        } else if (totalBits >= 10) { /* Last bits are stopbits */
                            bit = 1;

                        } else {
                            bit = (byteTx >> (totalBits - 1)) & 1;
                            parity += bit;
                        }

                        /*
                         * Select the sinusoidal wave type for the bit.
                         */
                        if (bit == oldBit) {
                            currentData = bit == 0 ? lowHighData : highLowData;
                        } else {
                            currentData = bit == 0 ? highHalfData : lowHalfData;
                        }

                        totalBits++;
                        bitState = BitState.SAMEBIT;
                        index = 0;
                        oldBit = bit;
                        break;

                    default:
                        break;
                    }

                    reader.playBuffer[at] = currentData[index % 16];
                    at += 2;
                    index++;
                }

                /*
                 * Send the samples to the audio track.
                 */
                reader.audioTrack.write(reader.playBuffer, 0, reader.playBuffer.length);
            }
        }
    }

    final class FrameDispatchTask implements Runnable {

        private AudioJackReader owner;
        private AudioJackReader reader;
        private byte[] frame;

        public FrameDispatchTask(AudioJackReader reader, byte[] frame) {
            owner = AudioJackReader.this;
            this.reader = reader;
            this.frame = frame;
        }

        @Override
        public final void run() {

            AesTrackData atd;
            byte[] deviceId, customId, atr;
            DukptTrackData dtd;
            Status status;
            Result result;
            String firmwareVer;

            if ((frame != null) && (frame.length > 5) && owner.verifyData(frame)) {

                switch (frame[3] & 0xFF) {

                case 0x80:

                    if (owner.statusListener != null && frame.length > 5) {
                        status = new Status(frame);
                        owner.statusListener.onStatusAvailable(reader,  status);
                    }
                    break;

                case 0x81:

                    if (owner.firmwareVersionListener != null && frame.length > 15) {
                        firmwareVer = "";
                        try {
                            firmwareVer = new String(frame, 4, 12, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                        owner.firmwareVersionListener.onFirmwareVersionAvailable(reader, firmwareVer);
                    }
                    break;

                case 0x82:

                    if ((owner.resultListener != null) && (frame.length > 4)) {
                        result = new Result(frame);
                        owner.resultListener.onResultAvailable(reader, result);
                    }

                    if (frame.length > 4) {
                        synchronized (reader.responseLock) {
                            reader.responseReady = true;
                            reader.responseLock.notifyAll();
                        }
                    }
                    break;

                case 0x91:

                    if (reader.dukptOptionListener != null && frame.length > 4) {
                        boolean dukptEnabled;

                        dukptEnabled = frame[4] == 0x00 ? false : true;
                        reader.dukptOptionListener.onDukptOptionAvailable(reader, dukptEnabled);
                    }
                    break;

                case 0x94:

                    if (reader.deviceIdListener != null && frame.length > 11) {
                        deviceId = new byte[8];
                        System.arraycopy(frame, 4, deviceId, 0, deviceId.length);
                        reader.deviceIdListener.onDeviceIdAvailable(reader, deviceId);
                    }
                    break;

                case 0x90:

                    if (reader.customIdListener != null && frame.length > 13) {
                        customId = new byte[10];
                        System.arraycopy(frame, 4, customId, 0, customId.length);
                        reader.customIdListener.onCustomIdAvailable(reader, customId);
                    }
                    break;

                case 0x92:

                    if (frame.length > 19) {
                        synchronized (reader.responseLock) {
                            System.arraycopy(frame, 4,
                                    reader.authResponse1, 0, reader.authResponse1.length);
                            reader.authResponse1Ready = true;
                            reader.responseLock.notifyAll();
                        }
                    }
                    break;

                case 0x93:

                    if (frame.length > 19) {
                        synchronized (reader.responseLock) {
                            System.arraycopy(frame, 4,
                                    reader.authResponse2, 0, reader.authResponse2.length);
                            reader.authResponse2Ready = true;
                            reader.responseLock.notifyAll();
                        }
                    }
                    break;

                case 0x95:

                    if ((reader.trackDataOptionListener != null) &&
                            (frame.length > 7)) {

                        int options = 0;

                        if (frame[4] != 0x00) {
                            options |= TRACK_DATA_OPTION_ENCRYPTED_TRACK1;
                        }

                        if (frame[5] != 0x00) {
                            options |= TRACK_DATA_OPTION_ENCRYPTED_TRACK2;
                        }

                        if (frame[6] != 0x00) {
                            options |= TRACK_DATA_OPTION_MASKED_TRACK1;
                        }

                        if (frame[7] != 0x00) {
                            options |= TRACK_DATA_OPTION_MASKED_TRACK2;
                        }

                        reader.trackDataOptionListener.onTrackDataOptionAvailable(reader, options);
                    }
                    break;

                case 0xA0:

                    if (reader.piccAtrListener != null) {
                        int atrLen = frame.length - 3 - 1 - 2;
                        if (atrLen > 0) {
                            atr = new byte[atrLen];
                            System.arraycopy(frame, 4, atr, 0, atr.length);
                            reader.piccAtrListener.onPiccAtrAvailable(reader, atr);
                        }
                    }
                    break;

                case 0xA1:

                    if (reader.piccResponseApduListener != null) {
                        int respLen = frame.length - 3 - 1 - 2;
                        if (respLen > 0) {
                            byte[] response = new byte[respLen];
                            System.arraycopy(frame, 4, response, 0, response.length);
                            reader.piccResponseApduListener.onPiccResponseApduAvailable(reader, response);
                        }
                    }
                    break;

                case 0x50:

                    if (owner.trackDataListener != null && frame.length > 135) {
                        atd = new AesTrackData(frame);
                        owner.trackDataListener.onTrackDataAvailable(reader,  atd);
                    }
                    break;

                case 0x51:

                    if (owner.trackDataListener != null && frame.length > 4) {
                        dtd = new DukptTrackData(frame);
                        owner.trackDataListener.onTrackDataAvailable(reader, dtd);
                    }
                    break;

                default:

                    owner.cardHandler.receive(frame);
                }

            }
        }
    }

    final class RawDataTask implements Runnable {

        private AudioJackReader owner;

        private AudioJackReader reader;
        private byte[] frame;

        public RawDataTask(AudioJackReader reader, byte[] frame) {
            owner = AudioJackReader.this;
            this.reader = reader;
            this.frame = frame;
        }

        @Override
        public final void run() {
            if (frame != null && owner.rawDataListener != null) {
                owner.rawDataListener.onRawDataAvailable(reader, frame);
            }
        }
    }
}
