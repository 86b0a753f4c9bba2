package com.ixmeto.library.activity

import com.ixmeto.offlinemodule.ModuleInfo
import com.google.gson.reflect.TypeToken as a_2

class ModuleInfoToken : a_2<ModuleInfo>() {
}
