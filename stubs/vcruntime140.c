/*
 * Stand-in for the Visual C++ runtime that J360 loads before phase.xlu: an empty shared library,
 * built as vcruntime140.dll, since phase.xlu built with gcc needs nothing from it.
 */
