// Stand-in for afinal's @a_2 annotation (net.tsz.afinal.annotation.sqlite): this fork's
// obfuscated field marker. The models put it where @Transient would go (lists, spans, constants),
// so like @Transient it keeps the field out of the table.
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface a_2 {}
