/*
 * Uploads a firmware image to a device through commands queued on beaconConfigurationThread, with
 * each step started from the previous command's callback. execute first asks the device for its
 * image records (FWLOAD_LIST) and parses them into firmwareInfoArray. updateFirmware then compares
 * the file header's revision with the device's first record before the V2 upload runs: select the
 * image, confirm ImageSelected, write the checksum, then alternate state reads with bursts of data
 * blocks until the device reports ImageValid, after which a finalize command and a disconnect
 * follow. setFirmwareData must be called first, since it supplies the bytes and sets the Idle
 * state that startFirmwareUpdate requires; results from execute are turned into broadcasts by the
 * private cb field.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.constants.FirmwareUpdateStatus;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;
import com.bratavio.beeks.sdk.util.NativeUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Uses the beaconConfigurationThread, context and broadcastActionString it inherits from Command;
 * every device exchange is a GenericCommand added to that thread's queue, so commands run in the
 * order they are queued.
 */
public class FirmwareUpdate extends Command{
	/**
	 * checkFirmwareInfoArray splits these eight strings into two groups: the four NO_MFG strings
	 * pick the image without mfg data, and the other four pick the image with mfg data.
	 */
	private final String UUID_S_FW_TI_BEACON_NO_MFG = "B9D0A1B5-00AD-4BEF-B1FF-4E6EAEB5EB7F";
	private final String UUID_S_FW_TI_BEACON = "B8D0BB43-CE26-4259-A147-1E1839E68C55";
	private final String UUID_S_FW_TI_WBAND_NO_MFG = "AAE43FB3-B278-4230-8B2E-6310EEDE6D96";
	private final String UUID_S_FW_TI_WBAND = "6737E74F-6B9A-435C-B243-464E58831F79";
	private final String UUID_S_FW_NRF_BEACON_NO_MFG = "e0535e42-262e-4a2e-aded-c9d9e98cbf90";
	private final String UUID_S_FW_NRF_BEACON = "c7cbfb58-5f90-4898-ab4e-6522bc082db2";
	private final String UUID_S_FW_TI_BLUFI_NO_MFG = "D8AA276A-4BCB-4290-92CE-E01273F109D1";
	private final String UUID_S_FW_TI_BLUFI = "BBA61CD8-DF30-4818-BD69-0FF60E5AB22B";

	private Context mContext;
	private String mBroadcastActionString;
	/**
	 * Incremented on each failure path of the block loop and finalize, and reset to 0 after a
	 * successful finalize.
	 */
	private int retries;
	
	/**
	 * startFirmwareUpdate proceeds only in Idle; setFirmwareData and a successful finalize set
	 * Idle, and a started upload sets Initializing.
	 */
	public enum FirmwareUpdateState {
		Error, Idle, Initializing, Writing, Verifying, Success,
	};
	
	public enum LegacyFirmwareUpdateState {
		Error, Idle, EmptyChecksum, Checksum, CheckBlockSize, CheckVersion, StartWriteProcess, CheckWriteProcess, Writing, WriteWait, EraseWait
	};
	
	/**
	 * State codes the device reports in byte 1 of a FWLOAD_COMMAND read. The callbacks compare
	 * response[1] with getValue(), which widens the byte to int; all codes are 0 to 7, so sign
	 * extension cannot affect the match.
	 */
	public enum DeviceFirmwareState {
		
		Idle((byte) 0), ImageSelected((byte) 1), Writing((byte) 2), WriteError((byte) 3), ImageValid((byte) 4), ImageError(
				(byte) 5), Disconnecting((byte) 6), Busy((byte) 7);

		private byte value;

		private DeviceFirmwareState(byte value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Bytes per FWLOAD_DATA block in the main part of the image; with FWLOAD_V2_BLOCK_COUNT of 8,
	 * one round sends up to 384 bytes.
	 */
	static final int FWLOAD_V2_BLOCK_SIZE = 48;
	/**
	 * Smaller block used once the load address is inside the last 0x1000 bytes of an image larger
	 * than 0x1000.
	 */
	static final int FWLOAD_V2_BLOCK_S_SIZE = 16;
	/**
	 * Number of data blocks queued between two state reads.
	 */
	static final int FWLOAD_V2_BLOCK_COUNT = 8;
	
	/**
	 * The whole firmware file: a 112-byte header parsed by FirmwareHeader, followed by the image
	 * regions that checkFirmwareInfoArray locates.
	 */
	private byte[]                      firmwareData;
	private ByteBuffer                  firmwareInfo;
	private FirmwareHeader              firmwareHeader;
	/**
	 * Number of bytes to send; checkFirmwareInfoArray sets it to header size + 16 before any block
	 * goes out.
	 */
	private int                         firmwareSize;
	/**
	 * Bytes of the image already queued; also the base of each block's device address, which is
	 * this value + 16.
	 */
	private int                         firmwareLoadAddress;
	/**
	 * Index in firmwareData where the bytes to send begin, set by checkFirmwareInfoArray.
	 */
	private int                         firmwareOffset;
	/**
	 * The four header words sent in the first FWLOAD_DATA, taken from checksumN or checksumN2.
	 */
	private int[]                       firmwareChecksum;
	private int                         firmwareLoadVersion;
	private int                         firmwareBlockSize;
	private int                         firmwareWriteBlockSize;
	private boolean                     firmwareFastWriteEnabled;
	
	/**
	 * 0 to 99 while writing, 100 after a successful finalize; sent in the progress and done
	 * broadcasts.
	 */
	private double                      progress;
	private FirmwareUpdateState         firmwareUpdateState;
	private LegacyFirmwareUpdateState   legacyFirmwareUpdateState;
	private DeviceFirmwareState         deviceFirmwareState;

	/**
	 * Reads the file's header as 28 little-endian ints: size, revision, two rfu words and six
	 * four-word checksum arrays, 4 × 28 = 112 bytes. Input shorter than 112 bytes makes ByteBuffer
	 * throw BufferUnderflowException.
	 */
	private class FirmwareHeader {
		private int length;
		private int size;
		private int revision;
		private int[] rfu;
		private int[] checksumEmpty;
		private int[] checksum;
		private int[] checksumEmptyN;
		private int[] checksumN;
		private int[] checksumEmptyN2;
		private int[] checksumN2;

		
		private FirmwareHeader(byte[] data) {
			// Fixed at the 112 bytes read below; checkFirmwareInfoArray adds it to skip the header
			// when locating the image.
			length = 112;

			ByteBuffer firmwareData = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

			size = firmwareData.getInt();
			revision = firmwareData.getInt();
			rfu = new int[] { firmwareData.getInt(), firmwareData.getInt() }; // 8
			checksumEmpty = new int[] { firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt() }; // 16
			checksum = new int[] { firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt() }; // 16
			checksumEmptyN = new int[] { firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt() }; // 16
			checksumN = new int[] { firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt() }; // 16
			checksumEmptyN2 = new int[] { firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt() }; // 16
			checksumN2 = new int[] { firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt() }; // 16
		}
		
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("Size: "); buf.append(size);
			buf.append(" Revision: "); buf.append(revision);

			buf.append(" Checksum_empty: "); buf.append( String.format("%x %x %x %x", checksumEmpty[0], checksumEmpty[1], checksumEmpty[2], checksumEmpty[3]) );
			buf.append(" Checksum: "); buf.append( String.format("%x %x %x %x", checksum[0], checksum[1], checksum[2], checksum[3]) );
			
			buf.append(" checksum_empty_n: "); buf.append( String.format("%x %x %x %x", checksumEmptyN[0], checksumEmptyN[1], checksumEmptyN[2], checksumEmptyN[3]) );
			buf.append(" checksum_n: "); buf.append( String.format("%x %x %x %x", checksumN[0], checksumN[1], checksumN[2], checksumN[3]) );

			buf.append(" checksum_empty_n2: "); buf.append( String.format("%x %x %x %x", checksumEmptyN2[0], checksumEmptyN2[1], checksumEmptyN2[2], checksumEmptyN2[3]) );
			buf.append(" checksum_n2: "); buf.append( String.format("%x %x %x %x", checksumN2[0], checksumN2[1], checksumN2[2], checksumN2[3]) );
			
			return buf.toString();
		}
	}

	/**
	 * One 32-byte device record. The read fields follow its byte order: length 1, type 1, flags 2,
	 * uuid 16, revision 4, maxSize 4, burstBlocksSize 2, blockSize 1, maxRebootTime 1.
	 */
	private class FirmwareInfo {
		private byte length;
		private byte type;
		private short flags;

		private short fVolatileImage = 1;
		private short fSequentialLoad = 1;
		private short fBufferedWrite = 1;
		private short fPreReboot = 1;
		private short fPostReboot = 1;
		private short fReadBack = 1;

		private UUID uuid;
		private int revision;
		private int maxSize;

		private short burstBlocksSize;
		private byte blockSize;
		private byte maxRebootTime;
	}
	
	/**
	 * checkForFirmwareUploadSupport appends parsed records here; the upload uses only entry 0.
	 */
	private ArrayList<FirmwareInfo>  firmwareInfoArray = new ArrayList<FirmwareInfo>();
	private boolean                  firmwareUpdateFinished;

	public FirmwareUpdate(BeaconConfigurationThread beaconConfigurationThread, Context context,
			String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
		mContext=context;
		mBroadcastActionString=broadcastActionString;
	}

	/**
	 * Marks the helper as updating, then runs the list fetch and, on status 0, updateFirmware.
	 * Results go to the cb field, which clears the flag on failure or completion codes.
	 */
	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		BeaconConfigurationHelper.getInstance().setFirmwareUpdating(true);
		
		checkForFirmwareUploadSupport(new CommandCallback() {
			
			@Override
			public void onCommandDone(byte[] response, int status){
				if (status != 0)
				{
					cb.onCommandDone(response, status);
				}
				else
				{
					updateFirmware(cb);
				}
			}
		});
	}
	
	/**
	 * Always returns 0. The result arrives through the callback, with ERR_PARAMETER for a malformed
	 * list.
	 */
	public int checkForFirmwareUploadSupport(final CommandCallback cb){
		GenericCommand loadListCommand = new GenericCommand(beaconConfigurationThread, context, broadcastActionString, true, true, new CommandCallback() {
			
			@Override
			public void onCommandDone(byte[] response, int status){
				// check if we have valid response
				if (status != 0 || response == null || response.length < 33 || ((response.length - 1) & 31) != 0) {
					// A usable list is one leading byte plus whole 32-byte records, so the length
					// must be at least 33 with length - 1 a multiple of 32; 65 passes, 64 and 66
					// fail.
					cb.onCommandDone(null, FirmwareUpdateStatus.ERR_PARAMETER);
					return;
				}
				
				FirmwareInfo inf = null;
				
				// fetch information from data
				for (int i = 0; i < response.length; i += 32) {
					// Records start at i + 1. For 65 bytes, i = 0 reads offset 1, i = 32 reads
					// offset 33, and i = 64 asks for offset 65, which firmwareImageInfoFromData
					// rejects with null, so the extra pass adds nothing.
					inf = firmwareImageInfoFromData(response, i + 1);
					if (inf != null) {
						firmwareInfoArray.add(inf);
					}
				}
				// Status 0 is reported even if no record passed its checks; updateFirmware then
				// answers an empty list with ERR_NOT_SUPPORTED.
				cb.onCommandDone(null, 0);
			}
		});
		loadListCommand.setCommandAndPayLoad(new byte[] { CombinedServiceCommand.FWLOAD_LIST }, null);
		beaconConfigurationThread.addToQueue(loadListCommand);
		
		return 0;
	}

	/**
	 * Returns null when fewer than 32 bytes remain from offset, or when the record's length byte
	 * is not 32 or its type is not 1; such records are dropped by the caller.
	 */
	private FirmwareInfo firmwareImageInfoFromData(byte[] data, int offset) {
		byte[] uuid = new byte[16];

		if (data.length < offset + 32)
			return null;

		FirmwareInfo inf = new FirmwareInfo();
		// wrap sets the position to offset, and the buffer's default big-endian order is the same
		// order getFirmwareHeaderFromInfo writes in.
		ByteBuffer buf = ByteBuffer.wrap(data, offset, 32);

		inf.length = buf.get();
		inf.type = buf.get();

		if (inf.length != 32 || 1 != inf.type)
			return null;

		inf.flags = buf.getShort();

		buf.get(uuid);
		inf.uuid = NativeUtils.UUIDFromBytesBe(uuid, 0);

		inf.revision = buf.getInt();
		inf.maxSize = buf.getInt();
		inf.burstBlocksSize = buf.getShort();
		inf.blockSize = buf.get();
		inf.maxRebootTime = buf.get();

		return inf;
	}

	/**
	 * Rebuilds a 32-byte record in the parsed layout, but with the given revision and size; -1 for
	 * either keeps the device's value. Returns null when the uuid is missing or the device's
	 * revision, maxSize or burstBlocksSize is -1. For a header size of 1000, startFirmwareUpdateV2
	 * passes 1016 as the size.
	 */
	private ByteBuffer getFirmwareHeaderFromInfo(FirmwareInfo info, int revision, int size) {
		ByteBuffer res;

		if (null == info.uuid)
			return null;
		if (-1 == info.revision)
			return null;
		if (-1 == revision)
			revision = info.revision;
		if (-1 == info.maxSize)
			return null;
		if (-1 == size)
			size = info.maxSize;
		if (-1 == info.burstBlocksSize)
			return null;

		// 1 + 1 + 2 + 16 + 4 + 4 + 2 + 1 + 1 = 32 bytes. The caller takes array(), so the buffer
		// position left at 32 does not matter.
		res = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN);
		
		res.put((byte) 32);
		res.put((byte) 1);
		res.putShort(info.flags);
		res.put(NativeUtils.beUuidBytes(info.uuid));
		res.putInt(revision);
		res.putInt(size);
		res.putShort(info.burstBlocksSize);
		res.put(info.blockSize);
		res.put(info.maxRebootTime);

		return res;
	}
	
	/**
	 * First device record, or null when none has been parsed.
	 */
	public FirmwareInfo getFirmwareInfo(){
		FirmwareInfo info = null;
		if(firmwareInfoArray.size() > 0){
			info = firmwareInfoArray.get(0);
		}
		
		return info;
	}
	
	/**
	 * Checks run in order: firmware bytes present (ERR_NOT_FOUND), device records present
	 * (ERR_NOT_SUPPORTED), then revision (ERR_FIRMWARE_VERSION). Each failure is reported only if
	 * cb is non-null.
	 */
	public void updateFirmware(CommandCallback cb){
		if(firmwareData == null || firmwareData.length==0){
			if(cb != null){
				cb.onCommandDone(null, FirmwareUpdateStatus.ERR_NOT_FOUND);
			}
			return;
		}
		
		if(firmwareInfoArray == null || firmwareInfoArray.size() == 0){
			if(cb != null){
				cb.onCommandDone(null, FirmwareUpdateStatus.ERR_NOT_SUPPORTED);
			}
			return;
		}
		
		// check versions
		FirmwareInfo swInfo = firmwareInfoArray.get(0);
		// The firmwareSize set just below is replaced by checkFirmwareInfoArray in
		// startFirmwareUpdateV2 before any block is sent.
		FirmwareHeader header = new FirmwareHeader(firmwareData);
		
		// set current firmware size to internal variable
		firmwareSize = firmwareData.length-header.size;
		
		Log.e("FirmwareVersion", "Header revision:"+header.revision +" SwInfo Revision:"+swInfo.revision);
		// Rejects the update when the device reports revision 0 or the file is not newer. A header
		// revision of 5 against a device revision of 5 gives ERR_FIRMWARE_VERSION.
		if(swInfo.revision == 0 || header.revision<=swInfo.revision){
			if(cb != null){
				cb.onCommandDone(null, FirmwareUpdateStatus.ERR_FIRMWARE_VERSION);
			}
			return;
		}
		
		startFirmwareUpdate(cb);
	}

	public void startFirmwareUpdate(final CommandCallback cb) {
		Log.e("Firmware", "startFirmwareUpdate");

		// firmwareUpdateState is still null unless setFirmwareData ran, so a start without data
		// also gets 4352, as does a second start while one is in progress.
		if (firmwareUpdateState != FirmwareUpdateState.Idle || firmwareInfoArray ==null){
			if (cb != null)
				cb.onCommandDone(null, 4352);
			return;
		}
			
		// Leaving Idle here makes later calls to startFirmwareUpdate answer 4352 until the state
		// returns to Idle.
		firmwareUpdateState = FirmwareUpdateState.Initializing;

		startFirmwareUpdateV2(cb);
	}

	public void startFirmwareUpdateV2(final CommandCallback cb) {
		Log.e("Firmware", "startFirmwareUpdateV2");

		if (firmwareInfoArray == null || firmwareInfoArray.size() == 0){
			if (cb != null)
				cb.onCommandDone(null, FirmwareUpdateStatus.ERR_NOT_FOUND);
			return;
		}

		// Must come before checkFirmwareInfoArray, which reads firmwareHeader's length, size and
		// checksums.
		firmwareHeader = new FirmwareHeader(firmwareData);
		
		FirmwareInfo firmwareInfo = firmwareInfoArray.get(0);
		// Shared with the block loop; each block read advances its position, so it stays level
		// with firmwareLoadAddress from firmwareOffset on.
		final ByteBuffer firmBuf = ByteBuffer.wrap(firmwareData);

		if(checkFirmwareInfoArray() != 0) {
			if (cb != null) {
				cb.onCommandDone(null, FirmwareUpdateStatus.ERR_NOT_SUPPORTED);
			}
			return;
		}

		firmwareLoadAddress = 0;
		// Positioned only after checkFirmwareInfoArray has computed firmwareOffset.
		firmBuf.position(firmwareOffset);

		// Handles each FWLOAD_COMMAND state read. Its Writing branch queues the next read with
		// itself as callback, so every round of blocks ends by coming back here.
		final CommandCallback fwUploadImageBlk = new CommandCallback()
		{
			@Override
			public void onCommandDone(byte[] response, int status) {
				// A non-zero command status is passed to cb unchanged.
				if (status != 0) {
					retries++;
					if (cb != null)
						cb.onCommandDone(response, status);
					return;
				}
				
				// Only response[1], the device state, is used, but at least 6 bytes are required.
				if (response == null || response.length < 6) {
					retries++;
					if (cb != null)
						cb.onCommandDone(response, FirmwareUpdateStatus.ERR_NOT_SUPPORTED);
					return;
				}

				// The image checked out: a FWLOAD_COMMAND with payload 0x81 finalizes it.
				if (response[1] == DeviceFirmwareState.ImageValid.getValue()) {
					// Finalize the update
					final GenericCommand loadCommand = new GenericCommand(beaconConfigurationThread, context,
							broadcastActionString, true, false, new CommandCallback() {

								@Override
								public void onCommandDone(byte[] response, int status) {
									if (status == 0) {
										// Back to Idle so a later update can start; progress 100
										// goes into the done broadcast.
										firmwareUpdateState = FirmwareUpdateState.Idle;
										progress = 100;
										
										fwLoadDisconnectWait();

										retries = 0;
									} else {
										retries++;
									}
									// On success status 0 reaches cb, which sends nothing; the
									// done broadcast comes from fwLoadDisconnectWait's callback.
									if (cb != null) {
										cb.onCommandDone(response, status);
									}
								}
							});
					loadCommand.setCommandAndPayLoad(new byte[] { CombinedServiceCommand.FWLOAD_COMMAND }, new byte[] { (byte) 0x81 });
					beaconConfigurationThread.addToQueue(loadCommand);
					
					return;
				} else if (response[1] == DeviceFirmwareState.ImageError.getValue()) {
					// The device rejected the written image; cb reports ERR_CHECKSUM.
					retries++;
					if (cb != null) {
						cb.onCommandDone(response, FirmwareUpdateStatus.ERR_CHECKSUM);
					}
					return;
				} else if (response[1] == DeviceFirmwareState.Writing.getValue()) {
					// Bytes still to queue. It reaches exactly 0 because the last block is cut to
					// the remainder.
					int remaining = firmwareSize - firmwareLoadAddress;

					// With everything written, a FWLOAD_COMMAND read with payload 0x80 polls the state again
					// through this same callback, until ImageValid or ImageError arrives.
					if (remaining == 0) {

						// All data sent: request another state read with payload 0x80
						GenericCommand command = new GenericCommand(beaconConfigurationThread, context,
								broadcastActionString, true, true, this);
						command.setCommandAndPayLoad(new byte[] { CombinedServiceCommand.FWLOAD_COMMAND }, new byte[] { (byte) 0x80 });
						beaconConfigurationThread.addToQueue(command);

						return;
					} else {
						// Chosen once per round. With firmwareSize 10000, rounds starting below
						// 5904 use 48-byte blocks, and rounds starting at 5904 or later use 16. A
						// round starting at 5900 still sends eight 48-byte blocks across that
						// point. Images of 0x1000 bytes or less use 48 throughout.
						int blockSize = FWLOAD_V2_BLOCK_SIZE;

						/* Use S size for end of image */
						if (firmwareSize - 0x1000 > 0 && firmwareLoadAddress >= (firmwareSize - 0x1000)) {
							blockSize = FWLOAD_V2_BLOCK_S_SIZE;
						} else {
							blockSize = FWLOAD_V2_BLOCK_SIZE;
						}

						// can send maximum of [FWLOAD_V2_BLOCK_COUNT] blocks
						for (int i = 0; i < FWLOAD_V2_BLOCK_COUNT; i++) {

							if (remaining == 0)
								break;
							// The last block is shorter: with 20 bytes left and blockSize 48, n is
							// 20.
							int n = remaining > blockSize ? blockSize : remaining;

							byte[] block = new byte[n];
							firmBuf.get(block, 0, n);

							// Payload is a 4-byte address followed by the block.
							ByteBuffer payload = ByteBuffer.allocate(4 + n);
							// Addresses start at 16 because the checksum write used address 0 with
							// 16 bytes of checksum, so image data follows it.
							payload.put(NativeUtils.leIntToBeBytes(firmwareLoadAddress + 16));
							payload.put(block);

							// Data writes have no callback; only the state read queued after them
							// drives the loop.
							GenericCommand command = new GenericCommand(beaconConfigurationThread, context,
									broadcastActionString, true, false, null);
							command.setCommandAndPayLoad(new byte[] { CombinedServiceCommand.FWLOAD_DATA }, payload.array());
							beaconConfigurationThread.addToQueue(command);

							remaining -= n;
							firmwareLoadAddress += n;
						}
						// Scaled to 99 so that 100 appears only after finalize. For example, 508
						// of 1016 bytes gives 49.5.
						progress = (float) firmwareLoadAddress/(float)firmwareSize * 99;

						// Queued after this round's data writes, so its response reflects them;
						// the response re-enters this callback.
						GenericCommand command = new GenericCommand(beaconConfigurationThread, context,
								broadcastActionString, true, true, this);
						command.setCommandAndPayLoad(new byte[] { CombinedServiceCommand.FWLOAD_COMMAND }, null);
						beaconConfigurationThread.addToQueue(command);

						if (cb != null) {
							// Each round yields a progress broadcast through cb.
							cb.onCommandDone(response, FirmwareUpdateStatus.ERR_PENDING);
						}
					}
				} else {
					Log.e("FirmwareUpdate", "DeviceFirmwareState.Writing ");
					if (response != null) {
						Log.e("FirmwareUpdate", EncryptUtilis.b2hexString(response, 0, response.length, ",0x"));
					} else {
						Log.e("FirmwareUpdate", "Result is NULL");
					}

					// Any state other than ImageValid, ImageError or Writing ends the upload with
					// 4353.
					retries++;
					if (cb != null) {
						cb.onCommandDone(response, 4353);
					}
					return;
				}
			}
		};
		
		Log.e("Firmware", "startFirmwareUpdateV2 before getFirmwareHeaderFromInfo");
		// firmwareHeader.size + 16 matches the firmwareSize set by checkFirmwareInfoArray, so the
		// record announces the exact byte count that will be sent.
		ByteBuffer buf = getFirmwareHeaderFromInfo(firmwareInfo, firmwareHeader.revision,
				firmwareHeader.size + 16);

		Log.e("Firmware", "startFirmwareUpdateV2 before FirmwareLoadList");
		// Sequence: a FWLOAD_LIST selects the image by its 32-byte record, a FWLOAD_COMMAND read must return
		// ImageSelected, then the checksum write and a state read start the block loop.
		GenericCommand firmwareLoadList = new GenericCommand(beaconConfigurationThread, context,
				broadcastActionString, true, false, new CommandCallback() {
			@Override
			public void onCommandDone(byte[] response, int status) {
				Log.e("Firmware", "*******startFirmwareUpdateV2 into FirmwareLoadList");

				if (response != null) {
					Log.e("FirmwareUpdate", EncryptUtilis.b2hexString(response, 0, response.length, ",0x"));
				} else {
					Log.e("FirmwareUpdate", "Result is NULL");
				}

				// A failed selection passes its status to cb unchanged.
				if (status != 0) {
					if (cb != null) {
						cb.onCommandDone(response, status);
					}
					return;
				}

				// Start the firmware load
				GenericCommand firmwareLoadCommand = new GenericCommand(beaconConfigurationThread, context,
						broadcastActionString, true, true, new CommandCallback() {

					@Override
					public void onCommandDone(byte[] response, int status) {
						Log.e("Firmware", "******startFirmwareUpdateV2 into firmwareLoadCommand");
						if (response != null) {
							Log.e("FirmwareUpdate", "LOAD LIST COMMAND RESPONSE: "
									+ EncryptUtilis.b2hexString(response, 0, response.length, ",0x"));
						} else {
							Log.e("FirmwareUpdate", "Result is NULL");
						}

						// At this step any non-zero status is reported as 4353 rather than passed
						// through.
						if (status != 0) {
							Log.e("FirmwareUpdate", "STATUS: " + status);
							if (response != null) {
								Log.e("FirmwareUpdate", EncryptUtilis.b2hexString(response, 0, response.length, ",0x"));
							} else {
								Log.e("FirmwareUpdate", "Result is NULL");
							}

							if (cb != null) {
								cb.onCommandDone(response, 4353);
							}
							return;
						}

						// A missing or short state reply fails the same way.
						if (response == null || response.length < 6) {
							Log.e("FirmwareUpdate", "LOAD LIST COMMAND Result length < 6");
							if (cb != null) {
								cb.onCommandDone(response, 4353);
							}
							return;
						}

						// The device must report ImageSelected after the FWLOAD_LIST selection before the
						// checksum and data writes begin. Any other state yields 4353.
						if (response[1] != DeviceFirmwareState.ImageSelected.getValue()) {
							Log.e("FirmwareUpdate", "Result IMAGE SELECTED ");
							if (cb != null) {
								cb.onCommandDone(response, 4353);
							}
							return;
						}

						// Payload: zero followed by the four checksum words
						ByteBuffer buf = ByteBuffer.allocate(20);
						// Little-endian, unlike the big-endian 32-byte record. Bytes 0–3 hold
						// address 0 and bytes 4–19 hold the checksum words.
						buf.order(ByteOrder.LITTLE_ENDIAN);

						int offset = 0;
						buf.putInt(offset);
						// firmwareChecksum is checksumN or checksumN2, chosen by
						// checkFirmwareInfoArray for the selected image.
						buf.putInt(firmwareChecksum[0]);
						buf.putInt(firmwareChecksum[1]);
						buf.putInt(firmwareChecksum[2]);
						buf.putInt(firmwareChecksum[3]);

						Log.e("FirmwareUpdate", "Load command");

						GenericCommand loadDataCommand = new GenericCommand(beaconConfigurationThread, context,
								broadcastActionString, true, false, null);
						loadDataCommand.setCommandAndPayLoad(new byte[] { CombinedServiceCommand.FWLOAD_DATA }, buf.array());
						beaconConfigurationThread.addToQueue(loadDataCommand);

						Log.e("FirmwareUpdate", "Read Load command");

						GenericCommand readLoadCommand = new GenericCommand(beaconConfigurationThread, context,
								broadcastActionString, true, true, fwUploadImageBlk);
						readLoadCommand.setCommandAndPayLoad(new byte[] { CombinedServiceCommand.FWLOAD_COMMAND }, null);
						beaconConfigurationThread.addToQueue(readLoadCommand);
					}
				});
				firmwareLoadCommand.setCommandAndPayLoad(new byte[] { CombinedServiceCommand.FWLOAD_COMMAND }, null);
				beaconConfigurationThread.addToQueue(firmwareLoadCommand);

			}
		});

		byte[] record = buf.array();
		firmwareLoadList.setCommandAndPayLoad(new byte[] { CombinedServiceCommand.FWLOAD_LIST }, record);
		Log.e("FirmwareUpdate",
				"LOAD LIST COMMAND: " + EncryptUtilis.b2hexString(record, 0, record.length, ",0xb"));
		beaconConfigurationThread.addToQueue(firmwareLoadList);
	}

	/**
	 * Returns 0 after setting firmwareOffset, firmwareSize and firmwareChecksum from the uuid of
	 * record 0, or ERR_NOT_SUPPORTED for an unknown uuid. It requires a non-empty
	 * firmwareInfoArray and a parsed firmwareHeader. UUID.equals compares values, so the case of
	 * the hex in the strings does not matter.
	 */
	public int checkFirmwareInfoArray()
	{
		FirmwareInfo firmwareInfo;
		UUID uuid;

		firmwareInfo = firmwareInfoArray.get(0);
		uuid = firmwareInfo.uuid;

		/* Check which image we are uploading */
		if (uuid.equals(UUID.fromString(UUID_S_FW_TI_BEACON_NO_MFG))||
			   uuid.equals(UUID.fromString(UUID_S_FW_NRF_BEACON_NO_MFG))||
			   uuid.equals(UUID.fromString(UUID_S_FW_TI_WBAND_NO_MFG))||
			   uuid.equals(UUID.fromString(UUID_S_FW_TI_BLUFI_NO_MFG))){
		    /* no mfg data */
		    firmwareOffset = firmwareHeader.length + firmwareHeader.size;
		    // With header size 1000, the no-mfg image is read from offset 112 + 1000 = 1112, and
		    // 1016 bytes are sent.
		    firmwareSize = firmwareHeader.size + 16;
		    firmwareChecksum = firmwareHeader.checksumN;
		} else if(uuid.equals(UUID.fromString(UUID_S_FW_TI_BEACON))||
				uuid.equals(UUID.fromString(UUID_S_FW_NRF_BEACON))||
				uuid.equals(UUID.fromString(UUID_S_FW_TI_WBAND))||
				uuid.equals(UUID.fromString(UUID_S_FW_TI_BLUFI))){
		    /* image with mfg data */
		    firmwareOffset = firmwareHeader.length + (2 * firmwareHeader.size) + 16;
		    // With header size 1000, the mfg image starts at 112 + 2000 + 16 = 2128, right where
		    // the 1016-byte no-mfg image ends, and 1016 bytes are sent.
		    firmwareSize = firmwareHeader.size + 16;
		    firmwareChecksum = firmwareHeader.checksumN2;
		} else {
			// startFirmwareUpdateV2 turns any non-zero result into ERR_NOT_SUPPORTED.
			return FirmwareUpdateStatus.ERR_NOT_SUPPORTED;
		}

		return 0;
	}
	/**
	 * Called only after finalize succeeds. Inside this method cb resolves to the class field, so
	 * the completion goes straight to the broadcast routing.
	 */
	private void fwLoadDisconnectWait() {
		// Sends CLOSE_CONNECTION, then disconnects three seconds after it completes.
		final GenericCommand disconnectCommand = new GenericCommand(beaconConfigurationThread, context, broadcastActionString, true, false, new CommandCallback() {
			@Override
			public void onCommandDone(byte[] response, int status) {
				// ERR_NONE_COMPLETE is reported whatever status the CLOSE_CONNECTION command returns. The
				// Disconnect is queued 3000 ms later from a Timer thread.
				if(cb!=null){
					cb.onCommandDone(response, FirmwareUpdateStatus.ERR_NONE_COMPLETE);
				}
				
				Timer disconnectionTimer = new Timer();
				// The task runs on the Timer's own thread and only adds Disconnect to the queue;
				// beaconConfigurationThread carries it out.
				disconnectionTimer.schedule(new TimerTask(){

					@Override
					public void run() {
						Disconnect disconnect = new Disconnect(beaconConfigurationThread, context, broadcastActionString);
						beaconConfigurationThread.addToQueue(disconnect);
					}
				}, 3000);
				
			}
		});
		disconnectCommand.setCommandAndPayLoad(new byte[] { CombinedServiceCommand.CLOSE_CONNECTION }, new byte[] { CombinedServiceValue.NORMAL_DISCONNECT });
		beaconConfigurationThread.addToQueue(disconnectCommand);
	}
	
	public byte[] getFirmwareData() {
		return firmwareData;
	}

	/**
	 * Stores the given array reference and resets the state to Idle. Without this call the start
	 * check in startFirmwareUpdate fails with 4352.
	 */
	public void setFirmwareData(byte[] firmwareData) {
		this.firmwareData = firmwareData;
		
		this.firmwareUpdateState = FirmwareUpdateState.Idle;
	}

	/**
	 * Status routing: ERR_PENDING broadcasts progress, ERR_NONE_COMPLETE broadcasts completion with
	 * progress, 0 stays silent, and the listed codes broadcast a failure carrying the code.
	 */
	private final CommandCallback cb=new CommandCallback() {
		@Override
		public void onCommandDone(byte[] response, int status) {
			switch(status){
			case 4352:
			case 4353:
			case FirmwareUpdateStatus.ERR_PARAMETER:
			case FirmwareUpdateStatus.ERR_NOT_FOUND:
			case FirmwareUpdateStatus.ERR_NOT_SUPPORTED:
			case FirmwareUpdateStatus.ERR_CHECKSUM:
			case FirmwareUpdateStatus.ERR_FIRMWARE_VERSION:
				// Clears the updating flag that execute set, so a failed update no longer shows as
				// running.
				BeaconConfigurationHelper.getInstance().setFirmwareUpdating(false);
				Intent intentError = new Intent(broadcastActionString);
				intentError.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.FIRMWARE_UPDATE_FAILS);
				intentError.putExtra(BroadcastIntentKey.RETURNING_VALUE, status);
				context.sendBroadcast(intentError);
				break;
			case FirmwareUpdateStatus.ERR_NONE_COMPLETE:
				// Completion also clears the flag; progress is 100 here after the finalize step.
				BeaconConfigurationHelper.getInstance().setFirmwareUpdating(false);
				Intent intentDone = new Intent(broadcastActionString);
				intentDone.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.FIRMWARE_UPDATE_DONE);
				intentDone.putExtra(BroadcastIntentKey.RETURNING_VALUE, progress);
				context.sendBroadcast(intentDone);
				break;
			// Progress leaves the updating flag set, since the upload continues.
			case FirmwareUpdateStatus.ERR_PENDING:
				Intent intentPending = new Intent(broadcastActionString);
				intentPending.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.FIRMWARE_UPDATE_PROGRESS);
				intentPending.putExtra(BroadcastIntentKey.RETURNING_VALUE, progress);
				context.sendBroadcast(intentPending);
				break;
			case 0:
				// no intent
				break;
			// Unlisted codes are only logged; the updating flag is left as it is.
			default:
				Log.e("UpdateFirmware", "Status code unhandled please report it to examplecorp"+status);
				break;
			}
		}
	};
}
