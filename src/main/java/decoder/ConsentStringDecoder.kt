package decoder

/** The one TC string decoder, under the name ConsentRequirement uses. */
typealias ConsentStringDecoder = core.ConsentStringDecoder
