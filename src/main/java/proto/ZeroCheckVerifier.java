package proto;

import z5.l3_2;

public final class ZeroCheckVerifier implements l3_2
{
    public static final l3_2 INSTANCE = new ZeroCheckVerifier();

    @Override
    public final boolean a(int value)
    {
        boolean flag = Mode.forNumber(value) != 0;
        return flag;
    }
}
