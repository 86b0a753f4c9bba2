package brabebex

import ef.b1_2
import ef.o2_2

abstract class AbstractEntryBase : o2_2(), b1_2
