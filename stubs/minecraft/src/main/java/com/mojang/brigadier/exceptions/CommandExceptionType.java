// Stand-in for com.mojang.brigadier.exceptions.CommandExceptionType (outside code that cannot be had here): the kind of a command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
