package com.lanlato.cleanbox

/** One entry of GroupAdapter's list; sealed so the adapter's whens cover every kind. */
sealed class Row
