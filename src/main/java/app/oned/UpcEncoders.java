package app.oned;

import com.google.zxing.oned.UPCEWriter;

import app.core.BarcodeType;

public final class UpcEncoders {

    /** UPC-E; its writer adds the check digit to seven digits. */
    public static class UpcEEncoder extends OneDimensionalEncoder {
        public UpcEEncoder() {
            super(BarcodeType.UPC_E);
        }

        @Override
        public boolean[] encode(String content) {
            return new UPCEWriter().encode(content);
        }
    }
}
