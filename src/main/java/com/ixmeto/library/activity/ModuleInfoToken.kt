package com.ixmeto.library.activity

import com.ixmeto.offlinemodule.ModuleInfo
import f8.a_2

class ModuleInfoToken : a_2<ModuleInfo>() {
}
