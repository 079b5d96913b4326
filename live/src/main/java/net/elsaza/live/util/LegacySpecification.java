/*
 * Builds cglib subclass proxies of a CriteriaSpecification type so that its one-argument filter
 * methods do nothing when given null. A null call returns the same spec unchanged. A non-null call
 * runs the real method, takes the data() of the spec it returns, and wraps that data in a fresh
 * proxy so later calls keep the same behaviour.
 */
package net.elsaza.live.util;

import java.lang.reflect.Method;

import net.elsaza.live.CriteriaSpecification;
import net.elsaza.live.InnerSpecification;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

@Deprecated
public abstract class LegacySpecification<E, T extends CriteriaSpecification<E>> {
    @Deprecated
    public static <E, T extends CriteriaSpecification<E>> T in(Class<T> type) {
        // Creates the proxy through the no-argument constructor of the given type.
        return (T) createEnhancer(type).create();
    }

    private static <E, T extends CriteriaSpecification<E>> Enhancer createEnhancer(Class<T> type) {
        MethodInterceptor handler = new LegacyInterceptor<>(type);

        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(type);
        enhancer.setCallback(handler);

        return enhancer;
    }

    private static <E, T extends CriteriaSpecification<E>> T enhanced(Class<T> type, InnerSpecification<T> specData) {
        Enhancer enhancer = createEnhancer(type);
        // The spec type needs a constructor taking an InnerSpecification for this call to succeed.
        return (T) enhancer.create(new Class[] {InnerSpecification.class}, new Object[] {specData});
    }

    private static class LegacyInterceptor<T extends CriteriaSpecification<E>, E> implements MethodInterceptor {
        private Class<T> specType;

        public LegacyInterceptor(Class<T> specType) {
            this.specType = specType;
        }

        @Override
        public Object intercept(Object spec, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
            // Calls that are not filter-style methods go straight to the real implementation.
            if (mustNotIntercept(method))
                return methodProxy.invokeSuper(spec, args);

            CriteriaSpecification<E> newSpec = (CriteriaSpecification<E>) spec;
            // Only the first argument matters, since mustNotIntercept has already limited
            // interception to one-argument methods.
            Object filter = args[0];

            if (filter == null)
                return newSpec;

            // invokeSuper runs the real method, which returns a plain, unproxied spec; only its
            // data is kept. For example, byName("x") ends up as a new proxy holding the name
            // restriction.
            InnerSpecification<T> data = ((CriteriaSpecification) methodProxy.invokeSuper(newSpec, new Object[]{filter})).data();
            return enhanced(specType, data);
        }

        private boolean mustNotIntercept(Method method) {
            // Only methods declared directly on specType are intercepted, so filter methods
            // inherited from its superclasses run unproxied.
            return method.getParameterTypes().length != 1 || !specType.equals(method.getDeclaringClass()) || !CriteriaSpecification.class.isAssignableFrom(method.getReturnType());
        }
    }
}
