/*
 * Picks a fixed list of hashtag-style tags for video content based on which IDE is running. The
 * product name comes from a provider that defaults to the platform's full product name, and it is
 * matched by lowercase substring against known IDE names. Any failure while reading the name or
 * mapping it yields an empty list instead of an exception.
 */
package com.intellij.bro.utils.video

import com.intellij.openapi.application.ApplicationNamesInfo

internal fun currentIdeAdditionalVideoTags(
    productNameProvider: () -> String = { ApplicationNamesInfo.getInstance().fullProductName },
): List<String> {
    // runCatching catches any exception from the provider, so callers get an empty list rather
    // than a crash.
    return runCatching {
        additionalVideoTagsForProduct(productNameProvider())
    }.getOrDefault(emptyList())
}

internal fun additionalVideoTagsForProduct(productName: String): List<String> {
    // Lowercasing makes matching case-insensitive: "IntelliJ IDEA Ultimate" becomes "intellij idea
    // ultimate" and hits the first branch.
    val normalizedProductName = productName.lowercase()

    // Branches are tested top to bottom and the first match wins; matches are on substrings,
    // except the exact short name "idea".
    return when {
        "intellij idea" in normalizedProductName || normalizedProductName == "idea" -> {
            listOf("java", "kotlin", "springboot", "nullpointerexception")
        }

        "android studio" in normalizedProductName -> {
            listOf("androiddev", "kotlin", "jetpackcompose", "firebase")
        }

        "pycharm" in normalizedProductName -> {
            listOf("python", "django", "fastapi", "datascience")
        }

        "webstorm" in normalizedProductName -> {
            listOf("javascript", "typescript", "reactjs", "nodejs")
        }

        "goland" in normalizedProductName -> {
            listOf("golang", "microservices", "docker", "kubernetes")
        }

        "clion" in normalizedProductName -> {
            listOf("cpp", "clang", "embedded", "cmake")
        }

        "phpstorm" in normalizedProductName -> {
            listOf("php", "laravel", "symfony", "wordpressdev")
        }

        "rubymine" in normalizedProductName -> {
            listOf("ruby", "rubyonrails", "hotwire", "postgresql")
        }

        "rustrover" in normalizedProductName -> {
            listOf("rustlang", "cargo", "webassembly", "systemsprogramming")
        }

        "rider" in normalizedProductName -> {
            listOf("csharp", "dotnet", "unitydev", "blazor")
        }

        "datagrip" in normalizedProductName -> {
            listOf("sql", "postgresql", "databasedesign", "dataanalytics")
        }

        else -> {
            // Names that match none of the branches fall back to this generic pair.
            listOf("java", "kotlin")
        }
    }
}
