package proto;

import z5.k3_2;

public final class ProtoVerifierA implements k3_2
{
}
