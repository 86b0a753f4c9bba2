package app.image

import ac.a_2
import app.callback.Callback
import app.common.ResultFactory
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import ua.c_2
import x9.u_2
import y7.n_2

class PermissionPickCallback(
    private val params: n_2,
    private val imageApi: ImageApi,
    private val callback: Callback<BaseResult<List<ImageResult>>>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it) {
            val type = params.v("type")?.n() ?: ImageApi.getFileTypeName(imageApi)
            val isThumb = params.v("isThumb")?.b() ?: true
            val isSelectGif = params.v("isSelectGif")?.b() ?: false
            val isTakePhoto = params.v("isTakePhoto")?.b() ?: true
            val maxCount = params.v("maxCount")?.g() ?: 9
            val minCount = params.v("minCount")?.g() ?: 1
            val maxVideoCount = params.v("maxVideoCount")?.g() ?: 1
            val minVideoCount = params.v("minVideoCount")?.g() ?: 1
            val minVideoDuration = params.v("minVideoDuration")?.g() ?: 0
            val maxVideoDuration = params.v("maxVideoDuration")?.g() ?: 120

            val pickModel = ImageApi.toPickMode(imageApi, type)
            u_2.a(ImageApi.getActivity(imageApi)).f(pickModel).b(a_2.f()).j(true)
                .p(c_2.a()).i(true).o(0x103).d(true)
                .e(isTakePhoto).h(isSelectGif).g(isThumb)
                .k(maxCount).m(minCount).l(maxVideoCount).n(minVideoCount)
                .r(minVideoDuration)
                .q(maxVideoDuration).a(MediaPickerCallback(callback, imageApi, isThumb))
        } else
            callback.onResult(ResultFactory.failure("权限获取失败"))
    }
}
