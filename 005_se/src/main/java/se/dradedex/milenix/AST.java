package se.dradedex.milenix;

import javax.script.ScriptException;

import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.util.Scope;

/**
 * A template section that has had its first ($variable) pass, ready to be evaluated any number of
 * times by an ASTEvaluator.
 */
public class AST {

    /** The engine the section was prepared for */
    private final AlbumBean engine;
    private final Section section;

    public AST(AlbumBean engine, Section section) {
        this.engine = engine;
        this.section = section;
    }

    /**
     * Evaluates in the evaluator's current scope.
     */
    public String eval(ASTEvaluator evaluator) throws ElementException, ScriptException {
        return evaluator.parseElements(section);
    }

    /**
     * Evaluates with the scope entered for the duration.
     */
    public String eval(ASTEvaluator evaluator, Scope scope) throws ElementException, ScriptException {
        evaluator.enterScope(scope);
        try {
            return evaluator.parseElements(section);
        } finally {
            evaluator.exitScope(scope);
        }
    }
}
