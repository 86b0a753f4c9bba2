package proto;

import z5.k3_2;

public final class ProtoVerifierB implements k3_2
{
}
