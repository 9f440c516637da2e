package jallevo;

import i1.l_2;

import java.lang.reflect.Method;

import x0.g_2;

public abstract class ThrowableSuppressor {

    // Throwable's addSuppressed(Throwable) and getSuppressed(), looked up by reflection.
    private static final class SuppressedMethods {
        public static final SuppressedMethods instance = new SuppressedMethods();
        public static final Method addSuppressed;
        public static final Method getSuppressed;

        static {
            Method found;
            Method suppressedGetter;
            // Runs once, when SuppressedMethods is first used. A method that is not found leaves
            // its field null.
            Method[] methods = Throwable.class.getMethods();
            l_2.b(methods);
            int length = methods.length;
            int i = 0;
            while (true) {
                suppressedGetter = null;
                if (i >= length) {
                    found = null;
                    break;
                }
                found = methods[i];
                if (l_2.a(found.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = found.getParameterTypes();
                    l_2.d(parameterTypes, "getParameterTypes(...)");
                    if (l_2.a(g_2.r(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                i++;
            }
            addSuppressed = found;
            for (Method method : methods) {
                if (l_2.a(method.getName(), "getSuppressed")) {
                    suppressedGetter = method;
                    break;
                }
            }
            getSuppressed = suppressedGetter;
        }
    }

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            l_2.e(cause, "cause");
            l_2.e(exception, "exception");
            Method method = SuppressedMethods.addSuppressed;
            // If no addSuppressed was found, the call does nothing.
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // Everything is rethrown as is without being declared. That includes the
            // InvocationTargetException in which Method.invoke wraps failures of the target.
            throw sneakyThrow(thrown);
        }
    }

    public k1.c_2 defaultInstance() {
        return new k1.b_2();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked throwables pass through unchanged. The return type
        // only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
