/*
 * Annotation processor that, each round, builds one bridge per type annotated with ObjectHandler
 * or ListenerHandler. It then runs code generation for all of those bridges and finally rewrites
 * each C header they name. Bridges naming the same header path share one CHeader. A single
 * Environment, created at init, holds the bridge registry across rounds.
 */
package com.brivato.bridge.processor;

import com.brivato.bridge.annotations.ListenerHandler;
import com.brivato.bridge.annotations.ObjectHandler;
import com.google.auto.service.AutoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;

@SupportedSourceVersion(SourceVersion.RELEASE_22)
@SupportedAnnotationTypes({
        "com.brivato.bridge.annotations.ObjectHandler",
        "com.brivato.bridge.annotations.ListenerHandler"
})
@AutoService(Processor.class)
public class BridgeProcessor extends AbstractProcessor {

    // Static, so one Environment and its bridge registry serve every round and every bridge.
    public static Environment env;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        env = new Environment(processingEnv);
    }

    @SuppressWarnings({"UsagesOfObsoleteApi", "unchecked"})
    @Override
    public boolean process(final Set<? extends TypeElement> annotations, final RoundEnvironment roundEnv) {
        List<BridgeClass> bridges = new ArrayList<>();
        Map<String, CHeader> cHeaders = new HashMap<>();
        // The unchecked double cast treats every annotated element as a TypeElement.
        for (TypeElement typeElement : (Set<TypeElement>) (Set) roundEnv.getElementsAnnotatedWith(ObjectHandler.class)) {
            String cHeaderPath = typeElement.getAnnotation(ObjectHandler.class).cHeader();
            // Keyed by the path string exactly as written in the annotation, so equal strings
            // share one CHeader.
            CHeader cHeader = cHeaders.computeIfAbsent(cHeaderPath, path -> new CHeader(env, path));
            bridges.add(JavaObjectHandlerBridge.of(env, typeElement, cHeader));
        }
        for (TypeElement typeElement : (Set<TypeElement>) (Set) roundEnv.getElementsAnnotatedWith(ListenerHandler.class)) {
            String cHeaderPath = typeElement.getAnnotation(ListenerHandler.class).cHeader();
            CHeader cHeader = cHeaders.computeIfAbsent(cHeaderPath, path -> new CHeader(env, path));
            bridges.add(ListenerHandlerBridge.of(env, typeElement, cHeader));
        }

        // Runs only after every bridge of the round is constructed and thereby registered, so
        // lookups made while generating can reach any of them.
        for (BridgeClass bridge : bridges) {
            bridge.codeGenerate();
        }

        // Headers are written last, after every bridge has generated, so whatever lines the
        // bridges added to a CHeader are in place before its file is rewritten.
        for (CHeader cHeader : cHeaders.values()) {
            cHeader.codeGenerate();
        }

        // Returning true claims both annotations, so they are not offered to other processors.
        return true;
    }
}
