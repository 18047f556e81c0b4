package com.dramedex.spamrep.util;

/**
 * You can implement this as part of an enum to specify
 * bidirectional mapping to another type.
 * 
 * The type you're converting to must provide an equals method
 */
public interface EnumConverter<E extends Enum<E> & EnumConverter<E, T>, T>
{
    // implement on enum to convert to
    public T convert();

    // converts a value of T to E
    public E convert(T v);
}
