package parser

/** The one TC string decoder, under the name TCDataHandler uses (`parse` is `decode`). */
typealias ConsentStringParser = core.ConsentStringDecoder
