package com.intellij.bro.utils

/** A digit marks a sturdy brick that takes that many hits. */
private val DIGIT_HEALTH = ('1'..'9').associateWith { it.digitToInt() }

/** The Brick Breaker levels, in play order. */
object BrickBreakerMaps {
  val all: List<BrickBreakerMap> = listOf(
    """
    ▒▒▒▒▒▒▒▒▒▒▒▒
    ▒▒▒▒▒▒▒▒▒▒▒▒
    222222222222
    ▒▒▒▒▒▒▒▒▒▒▒▒
    ▒▒▒▒▒▒▒▒▒▒▒▒
    """.toBrickBreakerMap("Classic", DIGIT_HEALTH),
    """
    ◌◌◌◌◌▒▒◌◌◌◌◌
    ◌◌◌◌▒44▒◌◌◌◌
    ◌◌◌▒▒▒▒▒▒◌◌◌
    ◌◌▒▒2▒▒2▒▒◌◌
    ◌▒▒▒▒▒▒▒▒▒▒◌
    ██◌◌◌◌◌◌◌◌██
    """.toBrickBreakerMap("Pyramid", DIGIT_HEALTH),
    """
    ◌◌███◌◌███◌◌
    ◌◌▒▒▒◌◌▒▒▒◌◌
    ▒▒333▒▒333▒▒
    ▒▒▒▒▒▒▒▒▒▒▒▒
    ◌█◌◌◌▒▒◌◌◌█◌
    """.toBrickBreakerMap("Fortress", DIGIT_HEALTH),
    """
    ▒◌▒◌▒◌▒◌▒◌▒◌
    ◌▒◌▒◌▒◌▒◌▒◌▒
    ▒◌5◌▒◌▒◌5◌▒◌
    ◌▒◌▒◌▒◌▒◌▒◌▒
    ◌◌◌█◌◌◌◌█◌◌◌
    """.toBrickBreakerMap("Checkers", DIGIT_HEALTH),
  )
}
