/*
 * Turns an Android bitmap into a printer command stream collected in a CommandBuffer.BufferChain,
 * with command sets chosen per printer model (16, 303 and every other model). printBitmap drives a
 * job: it creates the buffer, writes setup commands and a provisional size header, reads margins,
 * offsets, threshold and media options from the Bundle, resets the counters, then calls
 * renderBitmap. renderBitmap thresholds each pixel row into a 1-bit line and runs a state machine
 * over rowState, pendingLine and pendingRows, so a run of blank rows becomes one feedLines call
 * and a run of identical rows becomes one flushLine call. flushLine sends the row plainly or, with
 * compression on, picks the smallest of a byte-repeat, 5-bit run-length or previous-row-difference
 * encoding, while recordDots gathers dot statistics that printBitmap patches into the header.
 * printBitmap must run first, since it creates the buffer and dotWindow that the sending and
 * recording methods use.
 */
package printer.protocol;

import android.graphics.Bitmap;
import android.os.Bundle;

import app.barcode.BarcodeWriter;
import app.bluetooth.BluetoothUtils;
import app.printer2.ExtendedPrinter;
import app.printer2.SettingIds;
import app.util.BitUtils;
import app.util.DzLogger;
import app.util.HexInt;
import app.util.HexUtils;
import app.util.PrintDirection;

/**
 * printBitmap replaces buffer and resets the per-job fields on each call, so one instance can
 * package several bitmaps in turn.
 */
public final class BitmapPackage {
	/**
	 * Copies printer parameters into fields; the counters zeroed here are zeroed again by
	 * printBitmap before rendering.
	 */
	public BitmapPackage(BluetoothUtils.ConnectionOptions cfg, ExtendedPrinter.PrinterParam param) {
		config = cfg;
		printerInfo = param;
		model = cfg.model;
		printerFlags = param.softwareFlags;
		dpi = param.printerDPI;
		printerWidth = param.printerWidth;
		// The flag comes from Packet's start-byte setting rather than from the printer parameters,
		// and it also selects ESC J feeds in feedLines.
		isColorPrinter = Packet.hasDefaultStartByte();
		useCompression = smoothEnabled && isColorPrinter;
		// Compression needs the global smooth setting, the Packet flag above and bit 0x10 of
		// hardwareFlags; flushLine further requires at least one earlier plain print.
		if ((printerInfo.hardwareFlags & 0x10) == 0)
			useCompression = false;
		// Default row width in bytes; renderBitmap recomputes it from the printed width before any
		// row is built.
		lineBytes = 48;
		rowState = RowState.None;
		alignment = 0;
		direction = PrintDirection.Normal;
		horizontalOffset = 0;
		verticalOffset = 0;
		// Luminance at or below this value (192) prints a dot, unless antiColor inverts the test.
		threshold = 0xC0;
		maxSfDots = 0;
		maxLeDots = 0;
		minSfDots = 0;
		totalDots = 0;
		sumLines = 0;
		sumPrints = 0;
		sumPlainRows = 0;
		sumRleRows = 0;
		sumBitRows = 0;
		sumRepeats = 0;
		savedPlainBytes = 0;
		savedRleBytes = 0;
		savedBitBytes = 0;
		leftMarginDots = 0;
		rightMarginDots = 0;
		topMarginDots = 0;
		bottomMarginDots = 0;
	}

	public static DzLogger LOG = DzLogger.getLogger("DzPrinter.BitmapPackage");
	/**
	 * Read once when the class loads, defaulting to true, so a later change to the setting is not
	 * seen by new instances.
	 */
	public static boolean smoothEnabled = BarcodeWriter.getBooleanOrDefault(SettingIds.bitmapSmooth, true);
	/**
	 * writeRunLength tries entries from the highest index down and emits the index as a code
	 * whenever the remaining run reaches that entry; the index shares a 5-bit code with the color
	 * bit 16, so it must stay below 16.
	 */
	public static short[] runLengths = {};
	public BluetoothUtils.ConnectionOptions config;
	public ExtendedPrinter.PrinterParam printerInfo;
	public short model;
	public int printerFlags;
	public int printerWidth;
	public int dpi;
	public boolean isColorPrinter;
	public boolean useCompression;
	public int lineBytes;
	public int alignment;
	public PrintDirection direction;
	public int horizontalOffset;
	public int verticalOffset;
	public int threshold;
	public boolean antiColor;
	public int maxSfDots;  //Single Feed Max Dots
	public int maxLeDots;  //LineFeed Effect Max Dots
	public int minSfDots;  //Single Feed Min Dots
	public int totalDots;  //Total Image Dots
	public int leftMarginDots;   //Left Margin(dots)
	public int rightMarginDots;  //Right Margin(dots)
	public int topMarginDots;  // Top Margin(Lines)
	public int bottomMarginDots;  //Bottom Margin(Lines)
	public int sumLines;  //Line   Commands
	public int sumPrints;  //Print  Commands
	public int sumPlainRows;  //Byte Repeat Commands Rows
	public int sumRleRows;  //Bit    Commands Rows
	public int sumBitRows;  //Diff   Commands Rows
	public int sumRepeats;  //Repeat Commands Rows
	/**
	 * None outside a job; Line means pendingRows blank rows wait to be fed; Print means
	 * pendingLine waits to be printed pendingRows times.
	 */
	public RowState rowState;
	/**
	 * Ring buffer of per-row dot counts covering about 3 mm of feed; recordDots uses it for the
	 * moving average in maxLeDots.
	 */
	public int[] dotWindow;  //Line Feeding dot Buffer(mm)
	public int dotWindowSum;  //Buffer Sum(dots)
	public int dotWindowPos;  //Buffer Array Index Mark
	public CommandBuffer.BufferChain buffer;
	/**
	 * Byte offset in the head block where the provisional command 37 header starts, so printBitmap
	 * can overwrite it in place at the end.
	 */
	public int bufferHandle;
	/**
	 * Last flushed row, the base for difference encoding; feedLines clears it so no difference
	 * spans a feed.
	 */
	public byte[] prevLine;
	public int prevLength;
	public byte[] pendingLine;
	public int pendingLength;
	public int pendingRows;
	public int savedPlainBytes;
	public int savedRleBytes;
	public int savedBitBytes;

	public final CommandBuffer.BufferChain getActiveBuffer() {
		var buf = buffer;
		if (buf == null || buf.isEmpty())
			return null;
		return buffer;
	}

	public final void sendBytePair(byte code, byte param) {
		sendPacket(new Packet(code, param));
	}

	public final void sendCommandWord(byte code, short value, boolean validate) {
		sendPacket(new Packet(code, value, validate));
	}

	public final void sendRaster(byte cmd, byte[] bits, int bitCount) {
		if (bitCount <= 0)
			return;
		// bitCount counts 5-bit codes, so the payload is the bits rounded up to bytes, e.g. 10
		// codes are 50 bits and (50 + 7) / 8 = 7 bytes.
		var total = (bitCount * 5 + 7) / 8;
		// Room for start byte, command, the length field and trailing bytes; Packet.ofLength is
		// given only the part actually filled.
		var buf = new byte[4 + total + 4];
		buf[0] = Packet.startByte;
		buf[1] = cmd;
		var offset = Packet.writeIntLength(buf, 2, bitCount);
		HexUtils.copyRange(buf, offset, bits, 0, total);
		sendPacket(Packet.ofLength(buf, offset + total));
	}

	/**
	 * Feeds n blank rows, records them as zero-dot rows in the statistics, and ends with prevLine
	 * cleared so the next printed row is not diffed across the gap.
	 */
	public final void feedLines(int n) {
		if (n <= 0)
			return;
		recordDots(0, n);
		sumLines += n;
		switch (model) {
		case 16:
		case 303:
			// Models 16 and 303 use ESC J with at most 255 rows each, e.g. 600 rows go as 255, 255
			// and 90.
			while (n >= 255) {
				sendPacket(Packet.of((byte) 27, (byte) 74, (byte) 255));
				n -= 255;
			}
			if (n > 0)
				sendPacket(Packet.of((byte) 27, (byte) 74, (byte) n));
			break;
		default:
			// Command 34 carries rows minus one, so each full chunk sends 16383 for 16384 rows;
			// 20000 rows go as 16383 then 3615.
			while (n > 16383) {
				sendCommandWord((byte) 34, (short) 16383, true);
				n -= 16384;
			}
			if (n > 0) {
				// Color printers send short feeds of up to 255 rows as ESC J instead of command
				// 34.
				if (isColorPrinter && n <= 255)
					sendPacket(Packet.of((byte) 27, (byte) 74, (byte) n));
				else
					sendCommandWord((byte) 34, (short) (n - 1), true);
			}
			break;
		}
		prevLine = null;
		prevLength = 0;
	}

	/**
	 * maxSfDots holds the largest per-row dot count; minSfDots the smallest positive count among
	 * rows that did not raise that maximum, with 0 meaning none yet; totalDots sums dots over all
	 * rows.
	 */
	public final void recordDots(int dotCount, int lineCount) {
		if (maxSfDots < dotCount)
			maxSfDots = dotCount;
		else if (dotCount > 0
				&& (minSfDots == 0 || minSfDots > dotCount))
			minSfDots = dotCount;
		totalDots += dotCount * lineCount;
		// A run at least as long as the window fills it entirely with dotCount, so the window
		// average equals dotCount.
		if (lineCount >= dotWindow.length) {
			for (var i = 0; i < dotWindow.length; i++)
				dotWindow[i] = dotCount;
			dotWindowSum = dotWindow.length * dotCount;
			if (maxLeDots < dotCount)
				maxLeDots = dotCount;
		} else {
			// All new values are added first; the loop then subtracts each overwritten slot while
			// advancing the ring position.
			dotWindowSum += lineCount * dotCount;
			for (var i = 0; i < lineCount; i++) {
				dotWindowSum -= dotWindow[dotWindowPos];
				dotWindow[dotWindowPos] = dotCount;
				if (++dotWindowPos >= dotWindow.length)
					dotWindowPos = 0;
			}
			// Integer average over the window; maxLeDots keeps the highest average seen, e.g. a
			// 24-slot window summing 500 averages 20.
			var average = dotWindowSum / dotWindow.length;
			if (maxLeDots < average)
				maxLeDots = average;
		}
	}

	/**
	 * buffer is null until printBitmap creates it, so sends before that fail.
	 */
	public final void sendPacket(Packet p) {
		buffer.appendPacket(p);
	}

	public final void sendRawBytes(byte[] b) {
		var n = b.length;
		buffer.appendBytes(b, n);
	}

	/**
	 * Rotates by direction, converts to ARGB_8888, reads all pixels, works out horizontal
	 * placement, sends width and height commands, then thresholds each row into the state machine;
	 * returns false only for a null input or a failed conversion.
	 */
	public final boolean renderBitmap(Bitmap inputBitmap) {
		if (inputBitmap == null)
			return false;

		var rotated = BarcodeWriter.rotateBitmap(inputBitmap, direction);
		var bitmap = BarcodeWriter.convertConfig(rotated, Bitmap.Config.ARGB_8888);
		// Only an intermediate bitmap is recycled; the caller's bitmap is never recycled here.
		if (rotated != null && rotated != inputBitmap && rotated != bitmap)
			rotated.recycle();
		if (bitmap == null)
			return false;

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int[] pixels = new int[bitmapWidth * bitmapHeight];
		bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
		if (bitmap != inputBitmap)
			bitmap.recycle();

		//⟐⟐Centered Calculation
		int srcStartX = 0;
		// Both margins together are the extra width added around the image.
		int targetLeftPx = leftMarginDots + rightMarginDots;
		int bitmapPrintW = bitmapWidth + targetLeftPx;
		int printW = bitmapPrintW;
		int destStartX = leftMarginDots;
		int copyWidth = bitmapWidth;
		int shift = bitmapPrintW - printerWidth;
		// When image plus margins overflow the printer width, bit 0x200 splits the overflow
		// evenly, bit 0x400 ignores it, and otherwise the whole overflow moves the image left.
		// Example: width 384, image 400, no margins, bit 0x200 gives shift 8, destStartX -8, so 8
		// source columns are skipped and 384 copied.
		if (shift > 0) {
			     if ((alignment & 0x200) != 0) shift /= 2;
			else if ((alignment & 0x400) != 0) shift  = 0;
			destStartX = destStartX - shift + horizontalOffset;
			if (destStartX < 0) {
				srcStartX = -destStartX;
				destStartX = 0;
			}
			copyWidth = Math.min(printerWidth - destStartX, bitmapWidth - srcStartX);
			printW = printerWidth;
		} else {
			// If the image fits, the line stays image plus margins wide, so a positive offset
			// drops as many right-hand columns as it moves right, and a negative one skips
			// left-hand source columns.
			if (horizontalOffset >= 0) {
				destStartX += horizontalOffset;
				copyWidth -= horizontalOffset;
			} else {
				srcStartX -= horizontalOffset;
				copyWidth += horizontalOffset;
			}
		}
		// Row width rounded up to whole bytes, e.g. 384 dots give 48 and 390 give 49.
		lineBytes = (printW + 7) / 8;

		//⟐⟐Pre Process Command
		if (model != 303) sendCommandWord((byte) 39, (short) lineBytes, true);
		else {
			var lineLength = (config.printWidth - printW) / 2;
			if (lineLength > 0) {
				int spaces = (int) (lineLength / (config.dpi / 25.4)) + 150;
				sendRawBytes(new byte[] {});
			}
		}
		// Rows in the job: image plus both margins, minus rows skipped by a negative vertical
		// offset (positive offsets were already moved into the top margin).
		var printH = bitmapHeight + topMarginDots + bottomMarginDots + Math.min(verticalOffset, 0);
		switch (model) {
		case 16:
			// Model 16 sends command 38 with 0xC0 and the height split into high and low bytes;
			// model 303 gets no height command.
			byte highByte = HexInt.highByte(printH);
			sendPacket(new Packet((byte) 38, (byte) -64, highByte, (byte) printH));
			break;
		case 303:
			break;
		default:
			sendCommandWord((byte) 38, (short) printH, true);
			break;
		}

		// A negative vertical offset skips that many top rows of the image.
		int verticalStart = Math.max(-verticalOffset, 0);
		for (int y = verticalStart; y < bitmapHeight; y++) {
			// A fresh array per row is needed because pendingLine keeps a reference to the
			// previous one.
			var bitline = new byte[lineBytes];
			int rowOffset = y * bitmapWidth + srcStartX;
			// Bits are most significant first: dot column 10 sets mask 0x20 in byte 1.
			if (antiColor) {
				for (int x = 0; x < copyWidth; x++) {
					if (BarcodeWriter.luminance(pixels[rowOffset + x]) > threshold) {
						int bitPosition = destStartX + x;
						bitline[bitPosition / 8] |= 0x80 >>> bitPosition % 8;
					}
				}
			} else {
				for (int x = 0; x < copyWidth; x++) {
					if (BarcodeWriter.luminance(pixels[rowOffset + x]) <= threshold) {
						int bitPos = destStartX + x;
						bitline[bitPos / 8] |= 0x80 >>> bitPos % 8;
					}
				}
			}

			// The state machine runs only while rowState is not None; printBitmap sets Line before
			// calling.
			if (rowState != RowState.None) {
				int trimmedLength;
				{
					// Drops trailing zero bytes; an all-blank row leaves -1, never 0, e.g. a last
					// inked byte at index 5 gives 6.
					int search = Math.min(bitline.length, lineBytes) - 1;
					while (search >= 0 && bitline[search] == 0)
						--search;
					trimmedLength = search >= 0 ? search + 1 : search;
				}
				// A blank row extends a blank run, or ends a printed run by flushing it and
				// starting a blank run of one.
				if (trimmedLength < 0) {
					if (rowState == RowState.Line)
						pendingRows++;
					else if (rowState == RowState.Print) {
						flushLine();
						pendingLine = null;
						pendingLength = 0;
						pendingRows = 1;
						rowState = RowState.Line;
					}
				} else {
					// An inked row first feeds any pending blank rows; in Print state it is
					// compared with the pending row over the trimmed length, and an identical row
					// only raises the count.
					if (rowState == RowState.Line)
						feedLines(pendingRows);
					else if (rowState == RowState.Print) {
						// Same content as the pending row: only count it
						boolean same = false;
						if (pendingLength == trimmedLength
								&& trimmedLength > 0
								&& trimmedLength <= pendingLine.length
								&& trimmedLength <= bitline.length) {
							same = true;
							for (int index = 0; index < trimmedLength; index++) {
								if (pendingLine[index] != bitline[index]) {
									same = false;
									break;
								}
							}
						}
						if (!same) {
							flushLine();
						} else {
							pendingRows++;
							continue;
						}
					}
					// The row becomes the new pending row with a count of one.
					pendingLine = bitline;
					pendingLength = trimmedLength;
					pendingRows = 1;
					rowState = RowState.Print;
				}
			}
		}
		return true;
	}

	/**
	 * Runs a whole job and returns false if rendering fails; a null options Bundle is treated as
	 * empty.
	 */
	public final boolean printBitmap(Bitmap bitmap, Bundle options) {
		if (options == null)
			options = new Bundle();
		LOG.logInfo("Start BitmapPackage");

		if (LOG.isDebugEnabled()) {
			LOG.logDebug(options.toString());
			LOG.logDebug("PrinterDPI   : " + dpi);
			LOG.logDebug("PrinterWidth : " + printerWidth);
		}
		buffer = new CommandBuffer.BufferChain();
		byte[] x;

		// Other models send command 32, remember where the command 37 header starts, and write it
		// with both values as 16384, which the end of the job replaces with the dot maxima plus
		// 16384.
		switch (model) {
		default:
			sendCommandWord((byte) 32, (short) 0, false);
			bufferHandle = buffer.getHead().getLength();
			x = new byte[4];
			Packet.writeLength(x, 0, (short) 16384);
			Packet.writeLength(x, 2, (short) 16384);
			Packet header = new Packet((byte) 37, x);
			sendPacket(header);
			break;
		case 303:
			sendRawBytes(new byte[] {});
			break;
		case 16:
			break;
		}

		antiColor        = options.getBoolean ("ANTI_COLOR"      , false);
		leftMarginDots   = options.getInt     ("LEFT_MARGIN_01MM", -1 );
		// A 0.01 mm value wins over a pixel value and is converted with dpi / 25.4, e.g. 500 at
		// 203 dpi is about 39.96, rounded to 40; if both are absent, -1 is clamped to 0.
		leftMarginDots   = Math.max(0                              , leftMarginDots < 0 ? options.getInt("LEFT_MARGIN_PX"   , -1) : Math.round(leftMarginDots   / 100F * (dpi / 25.4F)));
		rightMarginDots  = options.getInt     ("RIGHT_MARGIN_01MM"    , -1 );
		rightMarginDots  = Math.max(0                              , rightMarginDots < 0 ? options.getInt("RIGHT_MARGIN_PX"  , -1) : Math.round(rightMarginDots  / 100F * (dpi / 25.4F)));
		topMarginDots    = options.getInt     ("TOP_MARGIN_01MM"   , -1 );
		topMarginDots    = Math.max(0                              , topMarginDots   < 0 ? options.getInt("TOP_MARGIN_PX"   , -1) : Math.round(topMarginDots    / 100F * (dpi / 25.4F)));
		bottomMarginDots = options.getInt     ("BOTTOM_MARGIN_01MM", -1 );
		bottomMarginDots = Math.max(0                              , bottomMarginDots<0 ? options.getInt("BOTTOM_MARGIN_PX", -1) : Math.round(bottomMarginDots / 100F * (dpi / 25.4F)));

		var print_density = options.getInt("PRINT_DENSITY", -1);
		// Density and speed are sent only within 0 to 254 and below the printer's count of levels;
		// model 303 receives them plus one.
		if (print_density >= 0 && print_density < 255 && printerInfo.darknessCount > print_density)
			sendBytePair((byte) 67, (byte) (config.model == 303 ? print_density + 1 : print_density));
		var print_speed = options.getInt("PRINT_SPEED", -1);
		if (print_speed >= 0 && print_speed < 255 && printerInfo.speedCount > print_speed)
			sendBytePair((byte) 68, (byte) (config.model == 303 ? print_speed + 1 : print_speed));
		// Model 303 gets no gap-type command and never a gap length, and model 16 gets no gap
		// length; a pixel length converts to 0.01 mm, e.g. 24 px at 203 dpi gives 60960 / 203 =
		// 300.
		var gapType = options.getInt("GAP_TYPE", -1);
		if (gapType >= 0 && gapType < 255) {
			if (config.model != 303)
				sendBytePair((byte) 66, (byte) gapType);
			if (gapType != 0
					&& config.model != 16) {
				var gapLength = -1;
				if (config.model != 303) {
					gapLength = options.getInt("GAP_LENGTH_01MM", -1);
					if (gapLength < 0) {
						gapLength = options.getInt("GAP_LENGTH_PX", -1);
						if (gapLength >= 0)
							gapLength = gapLength * 2540 / dpi;
					}
				}
				if (gapLength >= 0) {
					// Lengths above 16383 do not fit the command word, so they go as a command 69
					// packet with a byte payload.
					if (gapLength > 16383) {
						int limitedLength = Math.min(gapLength, 4194303);
						byte[] gapBytes = {};
						sendPacket(new Packet((byte) 69, gapBytes));
					} else {
						sendCommandWord((byte) 69, (short) gapLength, true);
					}
				}
			}
		}
		if (config.model != 16 && config.model != 303) {
			var motorMode = options.getInt("MOTOR_MODE", -1);
			if (motorMode >= 0 && motorMode < 255)
				sendBytePair((byte) 71, (byte) motorMode);
		}
		// The default is the printer's own alignment bits 0x600, the same bits renderBitmap tests.
		this.alignment = options.getInt("PRINT_ALIGNMENT", printerFlags & 0x600);
		int directCode = options.getInt("PRINT_DIRECTION", -1);
		direction = directCode >= 0 ? PrintDirection.fromValue(directCode) : PrintDirection.Normal;
		LOG.logDebug("Direction    : " + direction.toString());
		// Integer.MIN_VALUE marks an absent key so that negative offsets stay valid.
		var xSet = options.getInt("HORIZONTAL_OFFSET_01MM", Integer.MIN_VALUE);
		horizontalOffset = xSet == Integer.MIN_VALUE ? options.getInt("HORIZONTAL_OFFSET_PX", 0) : Math.round(xSet / 100F * (dpi / 25.4F));
		LOG.logDebug("HorOffset    : " + horizontalOffset);
		var ySet = options.getInt("VERTICAL_OFFSET_01MM", Integer.MIN_VALUE);
		verticalOffset = ySet == Integer.MIN_VALUE ? options.getInt("VERTICAL_OFFSET_PX", 0) : Math.round(ySet / 100F * (dpi / 25.4F));
		LOG.logDebug("VerOffset    : " + verticalOffset);
		var imageThreshold = options.getInt("IMAGE_THRESHOLD", -1);
		// Only 1 to 254 is accepted; anything else falls back to 192.
		threshold = imageThreshold > 0 && imageThreshold < 255 ? imageThreshold : 0xC0;
		LOG.logDebug("Threshold    : " + threshold);

		// A positive vertical offset becomes extra top margin, so only negative values reach
		// renderBitmap.
		if (verticalOffset > 0) {
			topMarginDots += verticalOffset;
			verticalOffset = 0;
		}

		// The top margin starts as pending blank rows, so it merges with leading blank image rows
		// into one feed.
		rowState = RowState.Line;
		pendingRows = 0 + topMarginDots;
		prevLine = null;
		pendingLine = null;
		pendingLength = 0;
		prevLength = 0;
		// Window length is 3 mm of rows, rounded, e.g. 3 * 203 / 25.4 = 23.98 gives 24 slots at
		// 203 dpi.
		double mm3 = 3 * dpi / 25.4;
		dotWindow = new int[(int) (mm3 + 0.5)];
		dotWindowSum = 0;
		dotWindowPos = 0;
		maxSfDots    = 0;
		maxLeDots    = 0;
		minSfDots    = 0;
		totalDots    = 0;
		sumLines     = 0;
		sumPrints     = 0;
		sumPlainRows = 0;
		sumRleRows = 0;
		sumBitRows  = 0;
		sumRepeats   = 0;
		savedPlainBytes = 0;
		savedRleBytes = 0;
		savedBitBytes = 0;
		if (!renderBitmap(bitmap))
			return false;
		// Remaining blank rows join the bottom margin in one feed, or a pending printed row is
		// flushed before the margin is fed.
		switch (rowState) {
		case Line:
			feedLines(pendingRows + bottomMarginDots);
			break;
		case Print:
			flushLine();
			feedLines(bottomMarginDots);
			break;
		default:
			return false;
		}
		rowState = RowState.None;

		// The final header is encoded with the same command and 4-byte payload as the provisional
		// one, so it overwrites exactly those bytes at bufferHandle before command 40 ends the
		// job.
		switch (model) {
		default:
			x = new byte[4];
			Packet.writeLength(x, 0, (short) (maxSfDots + 16384));
			Packet.writeLength(x, 2, (short) (maxLeDots + 16384));
			var p = new Packet((byte) 37, x);
			byte[] data = p.encode();
			HexUtils.copyBytes(buffer.getHead().buffer, bufferHandle, data);
			sendPacket(new Packet((byte) 40));
			break;
		case 303:
			sendRawBytes(new byte[] {});
			break;
		case 16:
			sendRawBytes(new byte[] {});
			break;
		}

		// Each row counter already includes repeated rows through pendingRows, so sumRepeats is
		// left out.
		int totalLines = sumLines + (sumPrints + sumPlainRows + sumRleRows + sumBitRows);
		if (LOG.isDebugEnabled()) {
			if (antiColor)
				LOG.logDebug("Anti  Color  : YES");
			LOG.logDebug("Line  Bytes  : " + lineBytes);
			LOG.logDebug("Image Lines  : " + totalLines);
			LOG.logDebug("Buffer Count : " + buffer.countBlocks());
			LOG.logDebug(" MaxSfDots   : " + maxSfDots);
			LOG.logDebug(" MaxLEDots   : " + maxLeDots);
			LOG.logDebug(" MinSfDots   : " + minSfDots);
			LOG.logDebug(" TotalDots   : " + totalDots);
			LOG.logDebug(" =============");
			LOG.logDebug(" SumLines    : " + sumLines);
			LOG.logDebug(" SumPrints   : " + sumPrints);
			if (isColorPrinter) {
				LOG.logDebug(sumPlainRows + "");
				LOG.logDebug(sumRleRows + "");
				LOG.logDebug(sumBitRows + "");
				LOG.logDebug(" SumRepeats  : " + sumRepeats);
				LOG.logDebug(" =============");
				LOG.logDebug(savedPlainBytes + "");
				LOG.logDebug(savedRleBytes + "");
				LOG.logDebug(savedBitBytes + "");
			}
		}
		LOG.logInfo(" Total Bytes : " + buffer.totalLength());
		// Size of the uncompressed rows; with no rows the double division gives infinity or NaN
		// rather than throwing.
		int totalTemplatesBytes = lineBytes * totalLines;
		LOG.logInfo(" Image Bytes : " + totalTemplatesBytes);
		LOG.logInfo(String.format("    Percent  : %.2f%%", buffer.totalLength() * 100d / totalTemplatesBytes));
		LOG.logInfo("End   BitmapPackage");
		return true;
	}

	/**
	 * Appends a run of equal bytes as a count byte 0xC0 + n (n up to 63) followed by the byte;
	 * returns false when output would pass lineBytes, which makes flushLine drop this encoding.
	 * Example: 130 zero bytes give FF 00, FF 00, C4 00.
	 */
	public final boolean writeRepeatRun(byte[] bs, HexInt marker, byte color, int remaining) {
		while (remaining >= 63) {
			if (marker.value + 2 > lineBytes)
				return false;
			bs[marker.value++] = (byte) 0xFF;
			bs[marker.value++] = color;
			remaining -= 63;
		}
		switch (remaining) {
		case 0:
			return true;
		case 1:
			// A lone byte up to 0xC0 is written bare because it cannot be read as a count byte; a
			// higher one needs C1 before it, e.g. D5 becomes C1 D5.
			if ((color & 0xFF) <= 0xC0) {
				if (marker.value + 1 > lineBytes)
					return false;
				bs[marker.value++] = color;
			} else {
				if (marker.value + 2 > lineBytes)
					return false;
				bs[marker.value++] = (byte) 0xC1;
				bs[marker.value++] = color;
			}
			break;
		case 2:
			if (marker.value + 2 > lineBytes)
				return false;
			// Two low bytes written bare take the same two bytes as a count pair.
			if ((color & 0xFF) > 0xC0) {
				bs[marker.value++] = (byte) 0xC2;
				bs[marker.value++] = color;
			} else {
				bs[marker.value++] = color;
				bs[marker.value++] = color;
			}
			break;
		default:
			// A negative run writes nothing.
			if (remaining < 0)
				break;
			if (marker.value + 2 > lineBytes)
				return false;
			bs[marker.value++] = (byte) (remaining | 0xC0);
			bs[marker.value++] = color;
			break;
		}
		return true;
	}

	/**
	 * Appends a run as 5-bit codes, with marker.value counting codes written so far; each code is
	 * a runLengths index plus 16 for the color flag, chosen greedily from the largest entry, and
	 * false is returned once codes exceed lineBytes * 8 bits.
	 */
	public final boolean writeRunLength(byte[] bs, HexInt marker, boolean color, int remaining) {
		if (remaining <= 0)
			return true;
		// Byte holding the start of the next code: code i begins at bit 5 * i.
		int bitOffset, dataOffset = marker.value * 5 / 8;
		var runLength = runLengths.length - 1;
		// 5-bit codes packed into consecutive bytes
		while (remaining > 0) {
			if (remaining >= runLengths[runLength]) {
				remaining -= runLengths[runLength];
				int encoded = runLength | (color ? 16 : 0);
				if (++marker.value * 5 > lineBytes << 3)
					return false;
				// Eight codes fill five bytes; after the increment the case number is the code's
				// position in its group plus one, e.g. the first code 0x13 lands as 0x13 << 3 =
				// 0x98 in byte 0, and codes that cross a byte edge split across two bytes.
				switch (marker.value % 8) {
				default:
					continue;
				case 0:
					bs[dataOffset] |= encoded;
					dataOffset++;
					break;
				case 1:
					bs[dataOffset] |= encoded << 3;
					break;
				case 2:
					bitOffset = dataOffset + 1;
					bs[dataOffset] |= encoded >>> 2;
					bs[bitOffset] |= (encoded & 3) << 6;
					dataOffset = bitOffset;
					break;
				case 3:
					bs[dataOffset] |= encoded << 1;
					break;
				case 4:
					bitOffset = dataOffset + 1;
					bs[dataOffset] |= encoded >>> 4;
					bs[bitOffset] |= (encoded & 15) << 4;
					dataOffset = bitOffset;
					break;
				case 5:
					bitOffset = dataOffset + 1;
					bs[dataOffset] |= encoded >>> 1;
					bs[bitOffset] |= (encoded & 1) << 7;
					dataOffset = bitOffset;
					break;
				case 6:
					bs[dataOffset] |= encoded << 2;
					break;
				case 7:
					bitOffset = dataOffset + 1;
					bs[dataOffset] |= encoded >>> 3;
					bs[bitOffset] |= (encoded & 7) << 5;
					dataOffset = bitOffset;
					break;
				}
			} else
				runLength--;
		}
		return true;
	}

	/**
	 * Emits pendingRows copies of pendingLine, skipping leading zero bytes and counting its dots,
	 * then makes it the previous row for difference encoding.
	 */
	public final void flushLine() {
		if (pendingRows <= 0)
			return;
		var row = pendingLine;
		int startIndex = 0;
		while (startIndex < pendingLength && row[startIndex] == 0)
			startIndex++;
		int dataLength = pendingLength - startIndex;
		int lineDots = 0;
		for (var index = startIndex; index < pendingLength; index++)
			lineDots += BitUtils.countBits(row[index]);
		recordDots(lineDots, pendingRows);
		// The first inked row of a job always takes the uncompressed path, since sumPrints is
		// still zero.
		if (useCompression && sumPrints > 0) {
			byte[] cmd2Bitline = null;
			byte[] cmd2Bits = null;
			byte[] cmd2Offsets = null;
			int repeatDataLength = 0;
			int bitDataLength = 0;
			int offsetDataLength = 0;

			repeat:
			{
				// Bits 0x80, 0x10 and 0x40 of printerFlags enable byte-repeat, run-length and
				// difference encoding; an encoder that overflows breaks out with its length still
				// 0.
				if ((printerFlags & 0x80) != 0) {
					cmd2Bits = new byte[lineBytes + 4];
					if (pendingLength > 0) {
						var marker = new HexInt();
						// The repeat scan starts at byte 0, so leading zero bytes form a run of
						// their own.
						var colorPrev = row[0];
						var runCount = 1;
						for (var index = 1; index < pendingLength; index++) {
							if (row[index] == colorPrev)
								runCount++;
							else {
								if (!writeRepeatRun(cmd2Bits, marker, colorPrev, runCount))
									break repeat;
								colorPrev = row[index];
								runCount = 1;
							}
						}
						if (!writeRepeatRun(cmd2Bits, marker, colorPrev, runCount))
							break repeat;
						repeatDataLength = marker.value;
					}
				}
			}

			bits:
			{
				if ((printerFlags & 0x10) != 0) {
					cmd2Bitline = new byte[lineBytes + 4];
					if (pendingLength > 0) {
						var marker = new HexInt();
						// Runs alternate starting with white; a leading white run of 0 writes
						// nothing, and a trailing white run is never written.
						var isBlack = false;
						var runBits = 0;
						for (var index = 0; index < pendingLength; index++) {
							int mask = 128;
							while (true) {
								if ((row[index] & mask) != 0) {
									if (isBlack) {
										runBits++;
									} else {
										if (!writeRunLength(cmd2Bitline, marker, false, runBits))
											break bits;
										isBlack = true;
										runBits = 1;
									}
								} else if (isBlack) {
									if (!writeRunLength(cmd2Bitline, marker, true, runBits))
										break bits;
									isBlack = false;
									runBits = 1;
								} else {
									runBits++;
								}

								if (mask == 1)
									break;
								mask >>>= 1;
							}
						}
						if (isBlack
								&& !writeRunLength(cmd2Bitline, marker, true, runBits))
							break bits;
						bitDataLength = marker.value;
					}
				}
			}

			offsets:
			{
				if ((printerFlags & 0x40) != 0) {
					cmd2Offsets = new byte[lineBytes + 4];
					// A set bit marks a dot differing from the previous row over the common
					// length; with prevLine null the limit is 0 and the whole row is encoded from
					// itself.
					var prevArr = prevLine;
					var prevLen = prevLength;
					var currLen = pendingLength;
					var marker = new HexInt();
					var isBlack = false;
					var runBits = 0;
					int limit = Math.min(prevLen, currLen);
					int index = 0;
					if (limit > 0) {
						while (true) {
							int mask = 128;
							while (true) {
								if ((row[index] & mask) != (prevArr[index] & mask)) {
									if (isBlack)
										runBits++;
									else {
										if (!writeRunLength(cmd2Offsets, marker, false, runBits))
											break offsets;
										isBlack = true;
										runBits = 1;
									}
								} else if (isBlack) {
									if (!writeRunLength(cmd2Offsets, marker, true, runBits))
										break offsets;
									isBlack = false;
									runBits = 1;
								} else
									runBits++;
								if (mask == 1)
									break;
								mask >>>= 1;
							}
							if (++index >= limit)
								break;
						}
					}
					// The longer row continues from where the common part ended
					if (prevLen != currLen) {
						byte[] source;
						// Past the shorter row, the other row's own bits are the differences;
						// prevLen is reused as the end bound.
						if (prevLen < currLen) {
							source = row;
							prevLen = currLen;
						} else
							source = prevArr;
						while (true) {
							int mask = 128;
							while (true) {
								if ((source[index] & mask) != 0) {
									if (isBlack)
										runBits++;
									else {
										if (!writeRunLength(cmd2Offsets, marker, false, runBits))
											break offsets;
										isBlack = true;
										runBits = 1;
									}
								} else if (isBlack) {
									if (!writeRunLength(cmd2Offsets, marker, true, runBits))
										break offsets;
									isBlack = false;
									runBits = 1;
								} else
									runBits++;
								if (mask == 1)
									break;
								mask >>>= 1;
							}
							if (++index >= prevLen)
								break;
						}
					}
					if (isBlack
							&& !writeRunLength(cmd2Offsets, marker, true, runBits))
						break offsets;
					offsetDataLength = marker.value;
				}
			}

			// Estimated command sizes; an unavailable encoding gets 100 extra bytes
			var byteCount1 = dataLength + (startIndex < 0xC0 ? 3 : 4) + (dataLength < 0xC0 ? 1 : 2);
			int byteCount2;
			int byteCount3;
			int byteCount4;
			// Plain costs at most lineBytes + 6, so the 100-byte surcharge means an unavailable
			// encoding is never chosen.
			if (repeatDataLength <= 0) {
				byteCount2 = lineBytes;
				byteCount2 += 100;
			} else
				byteCount2 = repeatDataLength + (repeatDataLength >= 0xC0 ? 4 : 3);
			if (bitDataLength <= 0) {
				byteCount3 = lineBytes;
				byteCount3 += 100;
			} else {
				// Codes become bytes as with sendRaster, e.g. 20 codes are 100 bits, 13 bytes,
				// plus 3 for the header gives 16.
				byteCount3 = (bitDataLength * 5 + 7) / 8 + (bitDataLength >= 0xC0 ? 4 : 3);
			}
			if (offsetDataLength <= 0) {
				byteCount4 = lineBytes;
				byteCount4 += 100;
			} else {
				byteCount4 = (offsetDataLength * 5 + 7) / 8 + (offsetDataLength >= 0xC0 ? 4 : 3);
			}

			// Ties go to byte-repeat, then run-length, then difference; plain is used only when
			// none is strictly smaller.
			if (byteCount2 < byteCount1
					&& byteCount2 <= byteCount3
					&& byteCount2 <= byteCount4) {
				sumPlainRows += pendingRows;
				savedPlainBytes += byteCount1 - byteCount2;
				final var packageLength = 4 + repeatDataLength + 4;
				if (repeatDataLength > 0) {
					var packetBytes = new byte[packageLength];
					packetBytes[0] = Packet.startByte;
					packetBytes[1] = 41;
					int offset = Packet.writeIntLength(packetBytes, 2, repeatDataLength);
					HexUtils.copyRange(packetBytes, offset, cmd2Bits, 0, repeatDataLength);
					sendPacket(Packet.ofLength(packetBytes, offset + repeatDataLength));
				}
			} else if (byteCount3 < byteCount1 && byteCount3 <= byteCount4) {
				sumRleRows += pendingRows;
				savedRleBytes += byteCount1 - byteCount3;
				sendRaster((byte) 44, cmd2Bitline, bitDataLength);
			} else if (byteCount4 < byteCount1) {
				sumBitRows += pendingRows;
				savedBitBytes += byteCount1 - byteCount4;
				sendRaster((byte) 45, cmd2Offsets, offsetDataLength);
			} else {
				//Command 2B: start offset, length and row data
				sumPrints += pendingRows;
				final var packageLength = 2 + 2 + dataLength + 2;
				var packetBytes = new byte[packageLength];
				packetBytes[0] = Packet.startByte;
				packetBytes[1] = 43;
				int offset = Packet.writeIntLength(packetBytes, 2, startIndex);
				offset = Packet.writeIntLength(packetBytes, offset, dataLength);
				HexUtils.copyRange(packetBytes, offset, row, startIndex, pendingLength);
				sendPacket(Packet.ofLength(packetBytes, offset + dataLength));
			}
			// Every encoding prints the row once; the other copies go as repeat commands.
			sendRepeatFeed(pendingRows - 1);
		} else {
			// Other models send command 33 with the repeat count minus one and the start offset,
			// split every 16384 rows, e.g. 40000 rows go as 16384, 16384 and a count of 7231.
			sumPrints += pendingRows;

			switch (model) {
			default:
				byte[] offsets = new byte[4];
				int off = Packet.writeLength(offsets, 0, (short) 16383);
				off = Packet.writeLength(offsets, off, (short) startIndex);
				int remainingRows = pendingRows;
				while (remainingRows > 16383) {
					sendPacket(new Packet((byte) 33, offsets, 0, off, row, startIndex, pendingLength));
					remainingRows -= 16384;
				}
				if (remainingRows > 0) {
					off = Packet.writeLength(offsets, 0, (short) (remainingRows - 1));
					off = Packet.writeLength(offsets, off, (short) startIndex);
					sendPacket(new Packet((byte) 33, offsets, 0, off, row, startIndex, pendingLength));
				}
				break;
			case 16:
				var headerBytes = new byte[2 + 2 + dataLength + 2];
				headerBytes[0] = Packet.startByte;
				headerBytes[1] = 43;
				int headerOffset = Packet.writeIntLength(headerBytes, 2, startIndex);
				headerOffset = Packet.writeIntLength(headerBytes, headerOffset, dataLength);
				HexUtils.copyRange(headerBytes, headerOffset, row, startIndex, pendingLength);
				sendPacket(Packet.ofLength(headerBytes, headerOffset + dataLength));
				sendRepeatFeed(pendingRows - 1);
				break;
			case 303:
				// Model 303 gets a raster header with width pendingLength in low and high bytes
				// and height 1, sent once per row with no repeat command.
				byte[] rasterBytes = new byte[4 + 4 + pendingLength + 0];
				rasterBytes[0] = 29;
				rasterBytes[1] = 118;
				rasterBytes[2] = 48;
				rasterBytes[3] = 0;
				rasterBytes[4] = (byte) pendingLength;
				rasterBytes[5] = HexInt.highByte(pendingLength);
				rasterBytes[6] = 1;
				rasterBytes[7] = 0;
				HexUtils.copyRange(rasterBytes, 8, row, 0, pendingLength);
				for (int rowIndex = 0; rowIndex < pendingRows; rowIndex++)
					sendRawBytes(rasterBytes);
				break;
			}
		}
		prevLine = pendingLine;
		prevLength = pendingLength;
	}

	/**
	 * Repeats the last printed row with command 46, carrying rows minus one per segment; model 16
	 * segments at 192, e.g. 400 rows go as 191, 191 and 15, and model 303 sends nothing but is
	 * still counted.
	 */
	public final void sendRepeatFeed(int remaining) {
		if (remaining <= 0)
			return;
		sumRepeats += remaining;
		byte[] cmd = {Packet.startByte, 46, 0, 0};
		int maxSegment;
		switch (model) {
		default:
			maxSegment = 16384;
			break;
		case 16:
			maxSegment = 192;
			break;
		case 303:
			return;
		}
		while (remaining > maxSegment - 1) {
			Packet.writeLength(cmd, 2, (short) (maxSegment - 1));
			sendPacket(Packet.of(cmd));
			remaining -= maxSegment;
		}
		if (remaining > 0) {
			int off = Packet.writeLength(cmd, 2, (short) (remaining - 1));
			sendPacket(Packet.ofLength(cmd, off));
		}
	}

	@Override
	public final String toString() {
		var buf = buffer;
		return buf == null || buf.isEmpty()
				? "Empty Bitmap Package"
				: "Bitmap Buffer Count : " + buffer.countBlocks() + ", Total Bytes : " + buffer.totalLength();
	}

	/**
	 * Row-merging state used by renderBitmap and printBitmap, as described for rowState.
	 */
	public enum RowState {
		None, Line, Print
	}

}
