/*
 * Adds a suppressed exception to a Throwable through reflection, using Method objects looked up
 * once when the nested holder class is first initialized. If no addSuppressed(Throwable) was
 * found, the call does nothing. Anything thrown inside the try, including the null-argument
 * checks, is rethrown through sneakyThrow without a checked declaration. defaultInstance returns a
 * new FallbackThreadLocalRandom.
 */
package jallevo;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public abstract class ThrowableSuppressor {

    // Throwable's addSuppressed(Throwable) and getSuppressed(), looked up by reflection.
    private static final class SuppressedMethods {
        public static final SuppressedMethods instance = new SuppressedMethods();
        public static final Method addSuppressed;
        public static final Method getSuppressed;

        static {
            Method found;
            Method suppressedGetter;
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNull(methods);
            int length = methods.length;
            int i = 0;
            // Scans the public methods for the first one named addSuppressed whose only parameter
            // type is Throwable; found is left null when the loop runs off the end.
            while (true) {
                suppressedGetter = null;
                if (i >= length) {
                    found = null;
                    break;
                }
                found = methods[i];
                if (Intrinsics.areEqual(found.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = found.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                    // singleOrNull returns null unless there is exactly one parameter type, so
                    // overloads with other arities never match.
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                i++;
            }
            addSuppressed = found;
            // getSuppressed is chosen by name alone, taking the first match.
            for (Method method : methods) {
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    suppressedGetter = method;
                    break;
                }
            }
            getSuppressed = suppressedGetter;
        }
    }

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            // Reading this field triggers the holder's static lookup the first time addSuppressed
            // is called.
            Method method = SuppressedMethods.addSuppressed;
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public Random defaultInstance() {
        return new FallbackThreadLocalRandom();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so this rethrows the original object with no
        // ClassCastException; the RuntimeException return type lets callers write throw
        // sneakyThrow(...) so that the compiler sees the path end.
        throw (T) thrown;
    }
}
