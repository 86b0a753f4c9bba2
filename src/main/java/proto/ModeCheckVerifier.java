package proto;

import z5.l3_2;

public final class ModeCheckVerifier implements l3_2
{
    public static final l3_2 INSTANCE = new ModeCheckVerifier();

    @Override
    public final boolean a(int value)
    {
        boolean flag = Kind.forNumber(value) != 0;
        return flag;
    }
}
