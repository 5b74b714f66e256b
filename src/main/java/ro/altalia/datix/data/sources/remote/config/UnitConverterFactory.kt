/*
 * Supplies a response converter for methods whose body type is Unit, closing the body without
 * reading it. For any other type it returns null, so later factories such as Gson are consulted.
 */
package ro.altalia.datix.data.sources.remote.config

import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Retrofit

object UnitConverterFactory : retrofit2.Converter.Factory() {

  override fun responseBodyConverter(
    returnType: Type,
    annotations: Array<Annotation>,
    retrofit: Retrofit
  ): retrofit2.Converter<ResponseBody, *>? {
    return if (returnType == Unit::class.java) UnitConverter
    else null
  }

  // discards the body of responses that carry no value
  private object UnitConverter : retrofit2.Converter<ResponseBody, Unit> {
    override fun convert(value: ResponseBody) {
      value.close()
    }
  }
}
