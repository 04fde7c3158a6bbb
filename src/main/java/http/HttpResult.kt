package http

/** Status code and body of an HTTP response. */
class HttpResult(val code: Int, val body: String)
