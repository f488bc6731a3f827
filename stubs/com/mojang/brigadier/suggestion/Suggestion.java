// Stand-in for brigadier's Suggestion (one completion text).
package com.mojang.brigadier.suggestion;

public record Suggestion(String getText) {
}
